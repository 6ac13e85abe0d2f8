/*
 * STAND-IN for de.lanritro.jaas_support.X4TokenHttpResponse of the maker's sign-in library (de.lanritro.jaas_support, which no package
 * registry serves): only the members this project calls, written from its callers.
 */
package de.lanritro.jaas_support;

import java.security.Principal;

import javax.security.auth.Subject;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * How the token of a logged-in subject is handed to the HTTP client. The token is the name of
 * the subject's TokenPrincipal; a subject without one (or no subject) gets nothing.
 */
public enum X4TokenHttpResponse {
	/** The token is not returned. */
	NONE {
		@Override
		public void addToken(Subject subject, HttpServletResponse response) {
		}
	},
	/** The token is returned in a session cookie (no max age) for the whole server. */
	COOKIE_SESSION {
		@Override
		public void addToken(Subject subject, HttpServletResponse response) {
			if (subject == null) {
				return;
			}
			subject.getPrincipals().stream()
					.filter(p -> TOKEN_PRINCIPAL.equals(p.getClass().getSimpleName()))
					.map(Principal::getName)
					.findFirst()
					.ifPresent(token -> {
						Cookie cookie = new Cookie(TOKEN_COOKIE, token);
						cookie.setPath("/");
						response.addCookie(cookie);
					});
		}
	};

	static final String TOKEN_PRINCIPAL = "TokenPrincipal";
	public static final String TOKEN_COOKIE = "x4p.token";

	public abstract void addToken(Subject subject, HttpServletResponse response);
}
