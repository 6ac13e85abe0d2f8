/*
 * Two independent static helpers without state. One maps a charset name to the JVM's canonical
 * name, and the other decides from a MIME type whether content is binary.
 */
package de.lanritro.integration.util.x4documents;

import de.lanritro.Copyright;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Locale;

/**
 * Helpers for the encoding and MIME type attached to an X4Document.
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class MimeTypeUtils {

	private MimeTypeUtils() {
	}

	/**
	 * Maps a Java encoding name such as "Cp1252", "UTF8" or "ISO8859_1" to its IANA name
	 * ("windows-1252", "UTF-8", "ISO-8859-1"). Null stays null; a name the JVM does not know is
	 * returned unchanged.
	 */
	public static String getIANAEncodingName(String encoding) {
		if (encoding == null) {
			return null;
		}
		try {
			// Aliases resolve to the canonical name. The name is trimmed for the lookup, but an
			// unknown name is returned untrimmed.
			return Charset.forName(encoding.trim()).name();
		} catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
			return encoding;
		}
	}

	/**
	 * A type is text when its main type is "text", or it is XML or JSON ("application/xml",
	 * "image/svg+xml", "application/json", ...) or JavaScript. Parameters such as "; charset=UTF-8"
	 * are ignored. Everything else, and a missing type, counts as binary.
	 */
	public static boolean isBinary(String mimeType) {
		if (mimeType == null) {
			return true;
		}
		String type = mimeType;
		// E.g. "Application/JSON; charset=UTF-8" is cut to "Application/JSON " and then normalized
		// to "application/json", which counts as text.
		int parameters = type.indexOf(';');
		if (parameters >= 0) {
			type = type.substring(0, parameters);
		}
		type = type.trim().toLowerCase(Locale.ROOT);
		if (type.startsWith("text/")) {
			return false;
		}
		// Anything not matched, including an empty string, counts as binary.
		return !(type.endsWith("/xml") || type.endsWith("+xml") || type.endsWith("/json") || type.endsWith("+json")
				|| type.endsWith("/javascript"));
	}
}
