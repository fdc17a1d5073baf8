/**
 * Callback for running out of memory, plus the tag Loader puts on its log lines.
 */
interface Listener {
	String logTag = "WebClient";

	void onOutOfMemory();
}
