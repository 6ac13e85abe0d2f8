/*
 * Converts repository names into x4db: URLs in two steps: a name that already starts with a scheme
 * is returned unchanged, everything else gets "x4db:/" in front and each path segment run through
 * encodeSegments. encodeXstoreUrl adds a branch that encodes the segments of a typed x4db: URL.
 */
package de.lanritro.integration.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.StringJoiner;
import java.util.regex.Pattern;

/**
 * Turns repository file names (for example the XSL parameter of a mapping) into x4db: URLs. Path
 * segments are encoded the way the x4db: URL handler decodes them (URLEncoder, UTF-8).
 */
public class XstoreURLHelper {

	private static final String SCHEME = "x4db:";

	/** A scheme of at least two characters, so a Windows drive letter is no scheme. */
	private static final Pattern HAS_SCHEME = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]+:.*", Pattern.DOTALL);

	private XstoreURLHelper() {
	}

	/**
	 * A name that already is a URL ("x4db:/1/p/map.xsl", "file:/...") is returned as it is. A
	 * repository path gets the scheme and encoded segments: "1/p/my map.xsl" and "/1/p/my map.xsl"
	 * give "x4db:/1/p/my+map.xsl".
	 */
	public static String xstoreUrl(String name) {
		// A one-letter prefix does not match, so "C:/dir/a b.xsl" is treated as a path and gives
		// "x4db:/C%3A/dir/a+b.xsl". A null name throws NullPointerException.
		if (HAS_SCHEME.matcher(name).matches()) {
			return name;
		}
		return SCHEME + "/" + encodeSegments(name.startsWith("/") ? name.substring(1) : name);
	}

	/**
	 * Like {@link #xstoreUrl(String)}, but an x4db: URL given as it was typed has its segments
	 * encoded too: "x4db:/1/p/my map.xsl" gives "x4db:/1/p/my+map.xsl". URLs of other schemes are
	 * returned as they are.
	 */
	public static String encodeXstoreUrl(String name) {
		// The scheme is matched in any case and written back in lower case: "X4DB:/a b" gives
		// "x4db:/a+b". Already encoded text is encoded again, "my+map" becoming "my%2Bmap".
		if (name.regionMatches(true, 0, SCHEME, 0, SCHEME.length())) {
			return SCHEME + encodeSegments(name.substring(SCHEME.length()));
		}
		return xstoreUrl(name);
	}

	/** Encodes each '/'-separated segment; slashes, also leading and doubled ones, are kept. */
	private static String encodeSegments(String path) {
		StringJoiner joiner = new StringJoiner("/");
		// Limit -1 keeps trailing empty strings, so "a/" stays "a/" and "a//b" keeps its empty
		// middle segment.
		for (String segment : path.split("/", -1)) {
			try {
				joiner.add(URLEncoder.encode(segment, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new AssertionError("UTF-8 has to be supported by the JVM", e);
			}
		}
		return joiner.toString();
	}
}
