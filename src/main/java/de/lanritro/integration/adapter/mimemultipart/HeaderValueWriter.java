/*
 * Collects header value text in a StringBuilder. Callers add pieces in order and take the result
 * with toString, and values that may not be tokens are quoted by the same token rules HeaderParser
 * reads with.
 */
package de.lanritro.integration.adapter.mimemultipart;

import de.lanritro.Copyright;

/**
 * Builds a header value piece by piece; the counterpart of HeaderParser.
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class HeaderValueWriter {

	private final StringBuilder value = new StringBuilder();

	public void write(String text) {
		value.append(text);
	}

	public void write(char c) {
		value.append(c);
	}

	public void writeWhitespace() {
		value.append(' ');
	}

	public void writeToken(String token) {
		// Written unchecked; the caller must pass a valid token.
		value.append(token);
	}

	/**
	 * Writes the text as is when it is a token, else as a quoted string with '"' and '\' escaped,
	 * e.g. "text/xml" becomes "\"text/xml\"".
	 */
	public void writeTokenOrQuotedString(String text) {
		if (isToken(text)) {
			value.append(text);
			return;
		}
		value.append('"');
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"' || c == '\\') {
				value.append('\\');
			}
			value.append(c);
		}
		value.append('"');
	}

	private static boolean isToken(String text) {
		// An empty value is not a token, so it is written as two quote chars.
		if (text.isEmpty()) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			if (!HeaderParser.isTokenChar(text.charAt(i), HeaderParser.TSPECIALS)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return value.toString();
	}
}
