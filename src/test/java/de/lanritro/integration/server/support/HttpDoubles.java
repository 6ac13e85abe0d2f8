package de.lanritro.integration.server.support;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletConfig;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Request, response, session, chain and config doubles (java.lang.reflect.Proxy) with the members the filter and
 * servlets under test call.
 */
final class HttpDoubles {

	private HttpDoubles() {
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
		return (T) Proxy.newProxyInstance(HttpDoubles.class.getClassLoader(), new Class<?>[] { type }, handler);
	}

	static HttpSession session(Map<String, Object> attributes) {
		return proxy(HttpSession.class, (p, m, a) -> {
			switch (m.getName()) {
			case "getAttribute":
				return attributes.get(a[0]);
			case "setAttribute":
				attributes.put((String) a[0], a[1]);
				return null;
			default:
				throw new UnsupportedOperationException(m.getName());
			}
		});
	}

	/** A GET request to http://localhost:8181 + contextPath + servletPath + pathInfo. */
	static HttpServletRequest request(String contextPath, String servletPath, String pathInfo, Map<String, String> headers,
			HttpSession session) {
		return proxy(HttpServletRequest.class, (p, m, a) -> {
			switch (m.getName()) {
			case "getHeader":
				return headers.get(a[0]);
			case "getSession":
				return session;
			case "getContextPath":
				return contextPath;
			case "getPathInfo":
				return pathInfo;
			case "getRequestURI":
				return contextPath + servletPath + (pathInfo == null ? "" : pathInfo);
			case "getScheme":
				return "http";
			case "getMethod":
				return "GET";
			case "getProtocol":
				return "HTTP/1.1";
			case "getDateHeader":
				return -1L;
			default:
				throw new UnsupportedOperationException(m.getName());
			}
		});
	}

	/** What a servlet or filter answered. */
	static final class Answer {
		int status = 200;
		String message;
		String location;
		final Map<String, String> headers = new HashMap<>();
		final List<Cookie> cookies = new ArrayList<>();

		String cookie(String name) {
			return cookies.stream().filter(c -> c.getName().equals(name)).map(Cookie::getValue).findFirst().orElse(null);
		}

		HttpServletResponse response() {
			return proxy(HttpServletResponse.class, (p, m, a) -> {
				switch (m.getName()) {
				case "setStatus":
					status = (Integer) a[0];
					return null;
				case "setHeader":
					headers.put((String) a[0], (String) a[1]);
					return null;
				case "addCookie":
					cookies.add((Cookie) a[0]);
					return null;
				case "sendRedirect":
					status = 302;
					location = (String) a[0];
					return null;
				case "sendError":
					status = (Integer) a[0];
					message = a.length > 1 ? (String) a[1] : null;
					return null;
				default:
					throw new UnsupportedOperationException(m.getName());
				}
			});
		}
	}

	/** A chain that records the request it was passed on with. */
	static final class Chain {
		ServletRequest passed;

		FilterChain chain() {
			return (request, response) -> passed = request;
		}
	}

	static ServletConfig config(Map<String, String> initParameters) {
		return proxy(ServletConfig.class, (p, m, a) -> {
			switch (m.getName()) {
			case "getInitParameter":
				return initParameters.get(a[0]);
			case "getInitParameterNames":
				return Collections.enumeration(initParameters.keySet());
			case "getServletName":
				return "test";
			default:
				throw new UnsupportedOperationException(m.getName());
			}
		});
	}
}
