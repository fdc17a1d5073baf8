/**
 * Static ad-service settings; WebClient.startApp fills url and key from the JAD.
 */
final class UcadConfig {
	static String url = null;
	static String key = null;
	static int maxCount = 3;
}
