/**
 * Global settings, unset at start: debug level, home page url, gateway, update url.
 */
final class Config {
	static int debugLevel = 0;
	static String homeUrl = null;
	static String gateway = null;
	static String updateUrl = null;
}
