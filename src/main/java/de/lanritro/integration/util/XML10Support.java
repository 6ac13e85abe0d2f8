/*
 * Makes text fit XML 1.0 in three ways, dropping invalid characters, replacing them in place or
 * escaping markup characters, and checks element names. Both filters share isValidXmlChar, which
 * judges single UTF-16 units only, so each first accepts a high surrogate followed by a low one as
 * a pair and skips both; any surrogate left over lies outside every allowed range and counts as
 * invalid.
 */
package de.lanritro.integration.util;

import de.lanritro.Copyright;

/**
 * Helpers for text that has to fit into XML 1.0.
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class XML10Support {

	/** Put in place of characters XML 1.0 does not allow where the length must be kept. */
	private static final char REPLACEMENT_CHAR = '\uFFFD';

	private XML10Support() {
	}

	/**
	 * Removes every character that XML 1.0 does not allow (control characters other than tab,
	 * line feed and carriage return, U+FFFE, U+FFFF and unpaired surrogates). Null gives null.
	 */
	public static String filterToValidXmlString(String text) {
		if (text == null) {
			return null;
		}
		// result stays null while every character so far is valid, so valid input comes back as
		// the same String without a copy.
		StringBuilder result = null;
		int length = text.length();
		for (int i = 0; i < length; i++) {
			char c = text.charAt(i);
			boolean valid;
			if (Character.isHighSurrogate(c) && i + 1 < length && Character.isLowSurrogate(text.charAt(i + 1))) {
				if (result != null) {
					result.append(c).append(text.charAt(i + 1));
				}
				i++;
				continue;
			}
			valid = isValidXmlChar(c);
			if (!valid && result == null) {
				result = new StringBuilder(length);
				result.append(text, 0, i);
			} else if (valid && result != null) {
				result.append(c);
			}
		}
		return result == null ? text : result.toString();
	}

	/**
	 * Replaces every character that XML 1.0 does not allow by U+FFFD, keeping the length and the
	 * positions, so the result can be handed on with the same start and length. The given array
	 * is returned when it is valid, otherwise a changed copy.
	 */
	public static char[] filterToValidXmlChars(char[] chars) {
		char[] result = chars;
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (Character.isHighSurrogate(c) && i + 1 < chars.length && Character.isLowSurrogate(chars[i + 1])) {
				i++;
			} else if (!isValidXmlChar(c)) {
				// Copy on first write, so the caller's array is never changed.
				if (result == chars) {
					result = chars.clone();
				}
				result[i] = REPLACEMENT_CHAR;
			}
		}
		return result;
	}

	/**
	 * Escapes &amp;, &lt;, &gt;, &quot; and &apos;, so the text can be used as element content and
	 * as attribute value. Null gives null.
	 */
	public static String escapeForXmlText(String text) {
		if (text == null) {
			return null;
		}
		// The extra 16 presizes for a few escapes; the builder grows as needed.
		StringBuilder result = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				result.append("&amp;");
				break;
			case '<':
				result.append("&lt;");
				break;
			case '>':
				result.append("&gt;");
				break;
			case '"':
				result.append("&quot;");
				break;
			case '\'':
				result.append("&apos;");
				break;
			default:
				result.append(c);
			}
		}
		return result.toString();
	}

	/**
	 * Whether the text is an XML name without colon (NCName), usable as element name.
	 */
	public static boolean isNcName(String text) {
		if (text == null || text.isEmpty()) {
			return false;
		}
		int first = text.codePointAt(0);
		if (!isNameStartChar(first)) {
			return false;
		}
		for (int i = Character.charCount(first); i < text.length();) {
			int cp = text.codePointAt(i);
			// NameChar includes every NameStartChar, so a later character may be either; "a-b"
			// passes while "-ab", "1ab" and "a:b" fail.
			if (!isNameStartChar(cp) && !isNameChar(cp)) {
				return false;
			}
			i += Character.charCount(cp);
		}
		return true;
	}

	/** Single (non-surrogate) characters allowed by XML 1.0. */
	private static boolean isValidXmlChar(char c) {
		return c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD);
	}

	/** NameStartChar of XML 1.0 (fifth edition) without ':'. */
	private static boolean isNameStartChar(int c) {
		return (c >= 'A' && c <= 'Z') || c == '_' || (c >= 'a' && c <= 'z') || (c >= 0xC0 && c <= 0xD6)
				|| (c >= 0xD8 && c <= 0xF6) || (c >= 0xF8 && c <= 0x2FF) || (c >= 0x370 && c <= 0x37D)
				|| (c >= 0x37F && c <= 0x1FFF) || (c >= 0x200C && c <= 0x200D) || (c >= 0x2070 && c <= 0x218F)
				|| (c >= 0x2C00 && c <= 0x2FEF) || (c >= 0x3001 && c <= 0xD7FF) || (c >= 0xF900 && c <= 0xFDCF)
				|| (c >= 0xFDF0 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0xEFFFF);
	}

	/** The characters NameChar adds to NameStartChar. */
	private static boolean isNameChar(int c) {
		return c == '-' || c == '.' || (c >= '0' && c <= '9') || c == 0xB7 || (c >= 0x300 && c <= 0x36F)
				|| (c >= 0x203F && c <= 0x2040);
	}
}
