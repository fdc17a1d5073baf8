/*
 * String helpers for urls and numbers; urlEncode encodes UTF-8 bytes in form style.
 */
import java.util.Vector;

final class StringUtil {
	static int keyLayout = -1;

	static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Only checks for a non-empty string without spaces.
	 */
	static boolean isUrl(String s) {
		return !isEmpty(s) && s.indexOf(' ') == -1;
	}

	static String concat(String a, String b) {
		return new StringBuffer(a).append(b).toString();
	}

	static String buildUrl(String protocol, String host, String file) {
		return new StringBuffer(protocol).append(host).append(file).toString();
	}

	/**
	 * Returns -1 for null or unparsable text, the same as a parsed -1.
	 */
	static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Always returns at least one part; e.g. "a;;b;" split by ";" gives "a", "", "b", "".
	 */
	static String[] split(String s, String separator) {
		Vector parts = new Vector();
		int start = 0;
		int end;
		while ((end = s.indexOf(separator, start)) != -1) {
			parts.addElement(s.substring(start, end));
			start = end + separator.length();
		}
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	static String urlEncode(String s) {
		byte[] bytes = Text.encodeText(s);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			int c = bytes[i] & 0xff;
			// Letters, digits and -_.* pass through, space becomes +, and every other byte becomes
			// %XX; e.g. "a b&" gives "a+b%26".
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.*".indexOf(c) != -1) {
				sb.append((char) c);
			} else if (c == ' ') {
				sb.append('+');
			} else {
				sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
			}
		}
		return sb.toString();
	}
}
