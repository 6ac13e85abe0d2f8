/*
 * STAND-IN for de.lanritro.jaas_support.HttpRequestCallbackBuilder of the maker's sign-in library (de.lanritro.jaas_support, which no package
 * registry serves): only the members this project calls, written from its callers.
 */
package de.lanritro.jaas_support;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the callback handler for a login from an HTTP request. checkAll() looks at every
 * credential source known here, which is the Basic Authorization header.
 */
public class HttpRequestCallbackBuilder {

	private static final String BASIC = "Basic ";

	private HttpRequestCallbackBuilder() {
	}

	public static HttpRequestCallbackBuilder checkAll() {
		return new HttpRequestCallbackBuilder();
	}

	/**
	 * A header that is missing, not Basic or not decodable gives a handler without credentials.
	 */
	public HttpRequestCallbackHandler build(HttpServletRequest request) {
		String header = request.getHeader("Authorization");
		if (header != null && header.regionMatches(true, 0, BASIC, 0, BASIC.length())) {
			try {
				String decoded = new String(Base64.getDecoder().decode(header.substring(BASIC.length()).trim()), StandardCharsets.UTF_8);
				int colon = decoded.indexOf(':');
				if (colon >= 0) {
					return new HttpRequestCallbackHandler(decoded.substring(0, colon), decoded.substring(colon + 1).toCharArray());
				}
				return new HttpRequestCallbackHandler(decoded, null);
			} catch (IllegalArgumentException e) {
				// not Base64: no credentials
			}
		}
		return new HttpRequestCallbackHandler(null, null);
	}
}
