/*
 * Static helper turning an x4db: URL into a slash-joined path of decoded segments, authority
 * first.
 */
package de.lanritro.integration.urlhandlers.x4db;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.StringJoiner;

/**
 * Turns x4db: URLs into x4db-relative paths ("repository/project/path").
 */
public final class URLX4dbClient {

	private URLX4dbClient() {
	}

	/**
	 * "x4db:/user/a+b/c%2Fd.xml" gives "user/a b/c/d.xml": each segment is URL-decoded (as
	 * URLEncoder encodes it) and empty segments are dropped, so leading and double slashes vanish.
	 * An authority ("x4db://user/path") counts as the first segment.
	 *
	 * @throws URISyntaxException if the URL is no valid URI
	 */
	public static String decodeX4dbUrlToPath(URL url) throws URISyntaxException {
		// validates the syntax, e.g. unencoded spaces are rejected
		url.toURI();
		StringJoiner path = new StringJoiner("/");
		String authority = url.getAuthority();
		if (authority != null && !authority.isEmpty()) {
			path.add(decode(authority));
		}
		// split drops trailing empty strings and the isEmpty test drops the others, e.g. "/a//b/"
		// gives "a/b".
		for (String segment : url.getPath().split("/")) {
			if (!segment.isEmpty()) {
				path.add(decode(segment));
			}
		}
		return path.toString();
	}

	private static String decode(String segment) {
		try {
			// A bad escape such as "%zz" makes URLDecoder throw IllegalArgumentException, which is
			// not caught here.
			return URLDecoder.decode(segment, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every JVM must support UTF-8, so this branch is not expected to run.
			throw new AssertionError("UTF-8 has to be supported by the JVM", e);
		}
	}
}
