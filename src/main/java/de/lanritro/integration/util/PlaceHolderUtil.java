/*
 * Single-pass substitution of %NAME% placeholders in a text, using a map of names to values.
 */
package de.lanritro.integration.util;

import java.util.Map;

/**
 * Replaces placeholders written as %NAME% in a text.
 */
public class PlaceHolderUtil {

	private static final char DELIMITER = '%';

	private PlaceHolderUtil() {
	}

	/**
	 * Each %NAME% whose NAME is a key of the map is replaced by its value. Text between two '%'
	 * that is no key stays as it is, and its closing '%' may open the next placeholder, so
	 * "50% of %PID%" with PID=7 gives "50% of 7". Replaced values are not scanned again. A null
	 * text gives null.
	 */
	public static String replace(String text, Map<String, String> placeholders) {
		// Without any '%' there is nothing to replace, so the same text object is returned.
		if (text == null || text.indexOf(DELIMITER) < 0) {
			return text;
		}
		StringBuilder result = new StringBuilder(text.length());
		int pos = 0;
		while (pos < text.length()) {
			int start = text.indexOf(DELIMITER, pos);
			// With no closing '%' the rest is copied as is, e.g. "100%" stays "100%".
			int end = start < 0 ? -1 : text.indexOf(DELIMITER, start + 1);
			if (end < 0) {
				result.append(text, pos, text.length());
				break;
			}
			String key = text.substring(start + 1, end);
			// A null map throws here, but only for texts containing at least two '%'.
			String value = placeholders.get(key);
			if (value != null) {
				result.append(text, pos, start).append(value);
				pos = end + 1;
			} else {
				result.append(text, pos, end);
				// pos stays on the closing '%', so the next search starts there and can pair it
				// with a later '%'.
				pos = end;
			}
		}
		return result.toString();
	}
}
