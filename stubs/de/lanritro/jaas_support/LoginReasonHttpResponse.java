/*
 * STAND-IN for de.lanritro.jaas_support.LoginReasonHttpResponse of the maker's sign-in library (de.lanritro.jaas_support, which no package
 * registry serves): only the members this project calls, written from its callers.
 */
package de.lanritro.jaas_support;

import javax.servlet.http.HttpServletResponse;

/**
 * How the reason of a failed login is passed back to the HTTP client. NONE passes nothing back.
 */
public enum LoginReasonHttpResponse {
	NONE;

	public void addReason(String reason, HttpServletResponse response) {
		// NONE: the reason stays on the server
	}
}
