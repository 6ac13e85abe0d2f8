/*
 * Null-safe emptiness checks; the trim variants also treat whitespace-only text as empty.
 */
package de.lanritro.integration.util;

/**
 * Null-safe emptiness checks for strings.
 */
public class StringUtils {

	private StringUtils() {
	}

	/**
	 * True for null and "".
	 */
	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}

	/**
	 * True for null and for strings that are empty after trimming.
	 */
	public static boolean isEmptyTrim(String value) {
		// trim drops only characters up to U+0020, so "\t\n" counts as empty but a no-break space
		// U+00A0 does not.
		return value == null || value.trim().isEmpty();
	}

	public static boolean isNotEmptyTrim(String value) {
		return !isEmptyTrim(value);
	}
}
