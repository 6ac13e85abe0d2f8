/*
 * Turns a single properties string into a Hashtable of trimmed keys and values; null input gives
 * an empty table.
 */
package de.lanritro.integration.util;

import java.util.Hashtable;

/**
 * Parses properties given in one string, e.g. the JNDI environment of an adapter parameter.
 */
public class PropertyParser {

	private PropertyParser() {
	}

	/**
	 * Entries "key=value" are separated by ';' or line breaks. Keys and values are trimmed; an
	 * entry without '=' or with an empty key is skipped, and a later key replaces an earlier one.
	 * For example "a=1; b = x=y" gives a=1 and b="x=y".
	 */
	public static Hashtable<String, String> parse(String properties) {
		Hashtable<String, String> result = new Hashtable<>();
		if (properties == null) {
			return result;
		}
		// Because ';', CR and LF each split, "\r\n" leaves an empty piece between them that has no
		// '=' and is skipped; a value can never contain ';'.
		for (String entry : properties.split("[;\\r\\n]")) {
			int separator = entry.indexOf('=');
			if (separator < 0) {
				continue;
			}
			String key = entry.substring(0, separator).trim();
			if (!key.isEmpty()) {
				result.put(key, entry.substring(separator + 1).trim());
			}
		}
		return result;
	}
}
