/** Reads the update descriptor, e.g. &lt;update&gt;&lt;version&gt;1.1.0&lt;/version&gt;&lt;url&gt;...&lt;/url&gt;&lt;/update&gt;. */
final class Updater {
	/**
	 * Stays null unless check finds a newer version; WebClient matches pressed commands against
	 * it.
	 */
	IdCommand command = null;
	private String url = null;

	void check() {
		Loader loader = new Loader(null);
		loader.request = new Request(Config.updateUrl);
		loader.sink = new Sink();
		loader.load();
		loader.parse();
		loader.close();
		if (newer((String) loader.sink.get("version"), WebClient.instance.getAppProperty("MIDlet-Version"))) {
			url = (String) loader.sink.get("url");
			command = new IdCommand("Update", (short) 0);
			GameController.screen.addCommand(command);
		}
	}

	void apply() {
		try {
			// Any failure of platformRequest is ignored.
			WebClient.instance.platformRequest(url);
		} catch (Exception e) {
		}
	}

	/**
	 * Compares dot-separated parts as numbers, a missing part counting as 0: 1.1.0 against 1.0.0
	 * is newer at the second part, while 1.0 against 1.0.0 ends equal and gives false.
	 */
	private static boolean newer(String version, String current) {
		if (version == null || current == null) {
			return false;
		}
		String[] a = StringUtil.split(version, ".");
		String[] b = StringUtil.split(current, ".");
		for (int i = 0; i < a.length || i < b.length; i++) {
			int x = i < a.length ? StringUtil.parseInt(a[i]) : 0;
			int y = i < b.length ? StringUtil.parseInt(b[i]) : 0;
			if (x != y) {
				return x > y;
			}
		}
		return false;
	}
}
