/*
 * Reads a header value from left to right, built on the methods of CharParser. Tokens end at
 * spaces, controls, non-ASCII chars and a configurable set of specials, and values may be quoted
 * strings. Parameter lists are returned as ordered name=value entries. Every step that expects
 * something throws a ParseException when the value ends early, and whitespace between items is
 * skipped explicitly by each step.
 */
package de.lanritro.integration.adapter.mimemultipart;

import de.lanritro.Copyright;

import java.text.ParseException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Reads the parts of a header value: tokens, quoted strings and ";"-separated name=value pairs as
 * in RFC 2045 section 5.1. Expects an unfolded value.
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class HeaderParser extends CharParser {

	/**
	 * The tspecials of RFC 2045; a token is a run of printable US-ASCII chars without these.
	 */
	static final char[] TSPECIALS = { '(', ')', '<', '>', '@', ',', ';', ':', '\\', '"', '/', '[', ']', '?', '=' };

	private final char[] specials;

	public HeaderParser(CharSequence value) {
		this(value, TSPECIALS);
	}

	/**
	 * @param specials the chars that end a token besides spaces and controls
	 */
	public HeaderParser(CharSequence value, char[] specials) {
		super(value);
		// Copied so that later changes to the caller's array do not change where tokens end.
		this.specials = specials.clone();
	}

	public void skipOptionalWhitespace() {
		if (!finished()) {
			skipWhile(c -> c == ' ' || c == '\t');
		}
	}

	public String readMandatoryToken() throws ParseException {
		// At the end of the value or at a special, the token is empty and a ParseException
		// follows.
		String token = finished() ? "" : consumeWhile(c -> isTokenChar(c, specials));
		if (token.isEmpty()) {
			throwParseException("expected a token");
		}
		return token;
	}

	/**
	 * Reads pairs each led by ';', e.g. the parameters after a media type: "; a=b; c="d e"". A
	 * trailing ';' without a pair is accepted.
	 *
	 * @param nameMapper applied to each name, e.g. String::toLowerCase
	 */
	public List<Map.Entry<String, String>> readOptionalTokenEqualsWordPairs(Function<String, String> nameMapper)
			throws ParseException {
		List<Map.Entry<String, String>> pairs = new ArrayList<>();
		readFurtherPairs(pairs, nameMapper);
		return pairs;
	}

	/**
	 * Reads at least one pair; pairs are separated by ';', e.g. the cookies "a=b; c=d".
	 */
	public List<Map.Entry<String, String>> readMandaroryTokenEqualsWordPairs(Function<String, String> nameMapper)
			throws ParseException {
		List<Map.Entry<String, String>> pairs = new ArrayList<>();
		skipOptionalWhitespace();
		// The first pair has no leading ';', unlike the pairs read by readFurtherPairs.
		pairs.add(readPair(nameMapper));
		readFurtherPairs(pairs, nameMapper);
		return pairs;
	}

	private void readFurtherPairs(List<Map.Entry<String, String>> pairs, Function<String, String> nameMapper)
			throws ParseException {
		skipOptionalWhitespace();
		while (!finished()) {
			// Each further pair must be led by ';', e.g. "; a=b; c="d e"" gives (a, b) and (c, d
			// e).
			expect(';');
			skipOptionalWhitespace();
			if (finished()) {
				break;
			}
			pairs.add(readPair(nameMapper));
			skipOptionalWhitespace();
		}
	}

	private Map.Entry<String, String> readPair(Function<String, String> nameMapper) throws ParseException {
		String name = readMandatoryToken();
		skipOptionalWhitespace();
		expect('=');
		skipOptionalWhitespace();
		String value = readWord();
		// Only the name goes through nameMapper; the value keeps its case.
		return new AbstractMap.SimpleImmutableEntry<>(nameMapper.apply(name), value);
	}

	/**
	 * A quoted string without its quotes and escapes, or else the unquoted value up to the next
	 * ';' or whitespace, which may be empty. Unquoted values are read this leniently because
	 * senders put specials in them, e.g. the cookie value "YWJj==" or "type=application/xop+xml".
	 */
	private String readWord() throws ParseException {
		if (finished()) {
			return "";
		}
		if (currentChar() == '"') {
			return readQuotedString();
		}
		// Stops at space, control chars, DEL and ';', so "a=; b=c" gives an empty value for a.
		return consumeWhile(c -> c > 0x20 && c != 0x7F && c != ';');
	}

	private String readQuotedString() throws ParseException {
		consumeChar('"');
		StringBuilder content = new StringBuilder();
		// A backslash makes the next char literal, so an escaped quote inside the quotes gives a
		// quote char; a backslash at the very end leaves the loop, and the expect below reports
		// the missing quote.
		while (!finished() && currentChar() != '"') {
			if (currentChar() == '\\') {
				consumeChar('\\');
				if (finished()) {
					break;
				}
			}
			content.append(consumeOne(c -> true));
		}
		expect('"');
		return content.toString();
	}

	private void expect(char c) throws ParseException {
		if (finished()) {
			throwParseException("expected '" + c + "' but the value ended");
		}
		consumeChar(c);
	}

	static boolean isTokenChar(char c, char[] specials) {
		// Space and everything below it, DEL and everything above it (non-ASCII) may never appear
		// in a token.
		if (c <= 0x20 || c >= 0x7F) {
			return false;
		}
		for (char special : specials) {
			if (c == special) {
				return false;
			}
		}
		return true;
	}
}
