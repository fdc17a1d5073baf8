/*
 * Small text helpers: UTF-8 conversion that passes null through and falls back to the platform
 * charset, null and number checks, font keys, and logging to standard output.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Font;

final class Text {
	static int formatMode = 0;

	private static StringBuffer logLine = new StringBuffer();

	/**
	 * Uses String.hashCode, so equal strings get equal codes but different ones may collide.
	 */
	static int tagCode(String s) {
		return s.hashCode();
	}

	static byte[] encodeText(String s) {
		if (s == null) {
			return null;
		}
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s.getBytes();
		}
	}

	static String decodeText(byte[] b) {
		if (b == null) {
			return null;
		}
		try {
			return new String(b, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new String(b);
		}
	}

	static boolean hasText(String s) {
		return !StringUtil.isEmpty(s);
	}

	static boolean isEmpty(String s) {
		return StringUtil.isEmpty(s);
	}

	static String orEmpty(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Trims first; empty or blank text is not a number.
	 */
	static boolean isNumber(String s) {
		s = s.trim();
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return s.length() > 0;
	}

	static int parseNumber(String s) {
		return StringUtil.parseInt(s);
	}

	/**
	 * Reads leading digits only: "120px" gives 120, "px" gives 0.
	 */
	static int parseSize(String s) {
		int i = 0;
		while (i < s.length() && Character.isDigit(s.charAt(i))) {
			i++;
		}
		return i == 0 ? 0 : Integer.parseInt(s.substring(0, i));
	}

	static String[] split(String s, String separator) {
		return StringUtil.split(s, separator);
	}

	static byte packStyle(int a, int b) {
		return (byte) (a | b);
	}

	/**
	 * The low three bits pick the style (bold 1, italic 2, underlined 4), and bits 8 and 16 the
	 * size (small and large, with 0 medium); e.g. key 17 is bold large.
	 */
	static Font fontFor(int key) {
		return Font.getFont(Font.FACE_SYSTEM, key & 7, key & 24);
	}

	/**
	 * Plain medium, which packs to 0.
	 */
	static int defaultFontKey() {
		return Font.STYLE_PLAIN | Font.SIZE_MEDIUM;
	}

	static void log(String tag, String s) {
		System.out.println(tag + ": " + s);
	}

	/**
	 * Buffers one character; logEnd prints the line under its own tag and clears it.
	 */
	static void logChar(String tag, char c) {
		logLine.append(c);
	}

	static void logEnd(String tag) {
		log(tag, logLine.toString());
		logLine.setLength(0);
	}
}
