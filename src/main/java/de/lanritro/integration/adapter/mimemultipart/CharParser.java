package de.lanritro.integration.adapter.mimemultipart;

import de.lanritro.Copyright;

import java.text.ParseException;

/**
 * A parser that processes one char at a time.
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class CharParser {
	
	/**
	 * A simple condition for a char.
	 */
	@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
	public static interface Matcher {
		/**
		 * Returns true when the character matches the condition
		 */
		boolean match(char c);
	}
	
	/**
	 * Read-only input; pos only ever moves forward and equals value.length() once everything is
	 * consumed.
	 */
	private CharSequence value;
	private int pos = 0;

	public CharParser(CharSequence value) {
		this.value = value;
	}

	/**
	 * Throws IllegalStateException, not ParseException, when the input is used up; consumeChar and
	 * consumeOne inherit this.
	 */
	public char currentChar() {
		if (finished()) {
			throw new IllegalStateException("cannot get current char, parser is finished");
		}
		return value.charAt(pos);
	}

	public String consumeChar(char target) throws ParseException {
		char currentChar = currentChar();
		if (currentChar == target) {
			pos++;
			return Character.toString(currentChar);
		}
		// The offset is the position of the unexpected char, which stays unconsumed.
		throw new ParseException("expected '" + target + "' found '" + currentChar + "'", pos);
	}
	
	public String consumeOne(Matcher matcher) throws ParseException {
		char currentChar = currentChar();
		if (matcher.match(currentChar)) {
			pos++;
			return Character.toString(currentChar);
		}
		throw new ParseException("current char does not match expectations found '" + currentChar + "'", pos);
	}

	/**
	 * Consumes chars until the matcher returns true. The char on which the matcher
	 * returns true will not be consumed and will be the current char on return.
	 * 
	 * @param matcher
	 */
	public String consumeUntil(Matcher matcher) {
		// On "ab>c" with singleChar('>') this returns "ab" and leaves '>' current; with no '>' it
		// consumes to the end.
		return consumeWhile(not(matcher));
	}
	
	/**
	 * Consumes chars while the matcher returns true.
	 * 
	 * @param matcher
	 */
	public String consumeWhile(Matcher matcher) {
		// consumeUntil = consumeWhile, but negate matcher
		if (finished()) {
			// Only a call made at end of input throws; reaching the end inside the loop just stops
			// it, and a failing first char returns "".
			throw new IllegalStateException("cannot get current char, parser is finished");
		}
		int start = pos;
		while (!finished() && matcher.match(value.charAt(pos))) {
			pos++;
		}
		if (start == pos) {
			return "";
		}
		StringBuilder sb = new StringBuilder(pos - start);
		 sb.append(value, start, pos);
		return sb.toString();
	}
	
	public int skipUntil(Matcher matcher) {
		return skipWhile(not(matcher));
	}
	
	public int skipWhile(Matcher matcher) {
		// Returns how many chars were skipped, 0 when the current char already fails the matcher.
		return consumeWhile(matcher).length();
	}

	public boolean finished() {
		return pos >= value.length();
	}

	public void throwParseException(String message) throws ParseException {
		throw new ParseException(message, pos);
	}

	public static Matcher not(Matcher matcher) {
		return c -> {
			return !matcher.match(c);
		};
	}

	public static Matcher singleChar(char target) {
		return c -> {
			return target == c;
		};
	}
}
