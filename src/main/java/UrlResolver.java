/**
 * Resolves an href against a page url: an href containing :// stands alone, #frag replaces only
 * the base fragment, ?query also drops the base query, /path keeps scheme and host, and any other
 * href joins the base directory after dropping each ./ and climbing one directory per ../ without
 * passing the host root.
 */
final class UrlResolver {
	static String resolve(String base, String href) {
		if (base == null || href.indexOf("://") != -1) {
			return href;
		}
		int hash = base.indexOf('#');
		if (hash != -1) {
			base = base.substring(0, hash);
		}
		if (href.startsWith("#")) {
			return base + href;
		}
		int query = base.indexOf('?');
		if (query != -1) {
			base = base.substring(0, query);
		}
		if (href.startsWith("?")) {
			return base + href;
		}
		int root = base.indexOf('/', base.indexOf("://") + 3);
		if (root == -1) {
			root = base.length();
			base = base + "/";
		}
		if (href.startsWith("/")) {
			return base.substring(0, root) + href;
		}
		String dir = base.substring(0, base.lastIndexOf('/') + 1);
		while (href.startsWith("../") || href.startsWith("./")) {
			if (href.startsWith("./")) {
				href = href.substring(2);
			} else {
				href = href.substring(3);
				if (dir.length() > root + 1) {
					dir = dir.substring(0, dir.lastIndexOf('/', dir.length() - 2) + 1);
				}
			}
		}
		return dir + href;
	}
}
