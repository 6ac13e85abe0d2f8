package de.lanritro.integration.util;

import de.lanritro.Copyright;

import java.util.regex.Pattern;

/**
 * <p>
 * A very simple globber object for matching names against
 * simple file globber expressions ("*", "?").
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class SimpleGlobber {

	/**
	 * Combined regex text; each added token becomes one '|' alternative.
	 */
	private StringBuilder regexp = null;
	private Pattern matchPattern = null;

	/**
	 * Escaped with a backslash when copied literally; '*', '?' and '\\' are handled before this
	 * check.
	 */
	private static final String REGEX_CONTROL_CHARS = "^$.+[]&{}()|\\"; //$NON-NLS-1$

	/**
	 * @param name Name to be matched with defined match spec.
	 * @return <code>true</code>, if the given name matches one of the match specs.
	 */
	public boolean isMatched(final String name) {
		// Requires a prior setMatchSpec or addMatchSpec, as matchPattern is null until then. The
		// whole name must match.
		return matchPattern.matcher(name).matches();
	}

	/**
	 * Sets the simple file globber expressions, replacing any previously defined ones.
	 * 
	 * @param spec
	 *            Simple file globber expression, 
	 *            combining multiple expressions with ';'.
	 */
	public void setMatchSpec(final String spec) {
		// Reuses the buffer, dropping all earlier alternatives before the new spec is added.
		if (regexp != null) {
			regexp.setLength(0);
		} else {
			regexp = new StringBuilder();
		}
		addMatchSpecInternal(spec);
		matchPattern = Pattern.compile(regexp.toString());
	}

	/**
	 * Allows to add multiple file globber expressions. As regulary you define
	 * only one set with method <b>setMatchSpec</b>.
	 * <p>
	 * Combine all you file globber expressions with ';'.
	 * @param spec Expression. For syntax see <code>setMatchSpec</code>.
	 * @see #setMatchSpec(String);
	 */
	public void addMatchSpec(final String spec) {
		if (regexp == null) {
			regexp= new StringBuilder();
		}
		addMatchSpecInternal(spec);
		matchPattern = Pattern.compile(regexp.toString());
	}

	/**
	 * Tokens are trimmed, so "*.txt; a?c" gives "^.*\.txt$|^a.c$". An empty spec adds "^$", which
	 * matches only the empty name.
	 */
	private void addMatchSpecInternal(final String spec) {
		String[] tokens = spec.split(";"); //$NON-NLS-1$

		for (String t : tokens) {
			String escT = escapeAndRegEx(t.trim());
			if (regexp.length() > 0) {
				regexp.append('|');
			}
			regexp.append(escT);
		}
	}

	/**
	 * Converts characters from simple globber (&quot;*, ?&quot;)
	 * to regular expressions (&quot;.*, .&quot;).
	 * Also does some escaping for special regular expression characters.
	 * 
	 * @param s string with simple file globber value. See here <code>setMatchSpec</code>.
	 * @return regular expression
	 * @see #setMatchSpec(String)
	 */
	private String escapeAndRegEx (final String s) {
		StringBuilder r = new StringBuilder();
		boolean isEscaped = false;

		// build regular expression from specification
		r.append('^');
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);

			// A backslash keeps the next character literal, e.g. "\*" stays "\*" and matches a
			// real '*'.
			if (isEscaped) {
				r.append(ch);
				isEscaped = false;
				continue;
			}

			if (ch == '*') {
				r.append(".*"); //$NON-NLS-1$
			} else if (ch == '?') {
				r.append("."); //$NON-NLS-1$
			} else if (ch == '\\') {
				r.append(ch);
				isEscaped = true;
			} else {
				if (REGEX_CONTROL_CHARS.indexOf(ch) > -1) {
					r.append('\\');
				}
				r.append(ch);
			}
		}
		r.append('$');

		return r.toString();
	}

	/**
	 * @return The combined regular expression of the defined match specs.
	 */
	String getMatchSpec() {
		return regexp.toString();
	}
}
