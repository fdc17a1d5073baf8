/**
 * Holds the device platform type in a static field, 0 until set.
 */
final class DeviceInfo {
	static int platformType = 0;
}
