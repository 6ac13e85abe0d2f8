/*
 * Lets tests drive HttpServlets, filters and sessions without a container. Requests, sessions,
 * servlet configs and responses are java.lang.reflect.Proxy instances whose handlers switch on the
 * called method's name and answer from data fixed when the proxy is built; unlisted request and
 * response methods return false, 0 or null, while unlisted session methods throw. call builds a
 * request, passes it together with a fresh Response's proxy to the servlet's service method, and
 * returns that Response, whose fields then hold the status, headers, cookies and body. boot must
 * run before any x4db: URL is opened.
 */
package de.lanritro.integration.starter.rest;

import de.lanritro.integration.server.iXserv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.FilterChain;
import javax.servlet.ReadListener;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Test fixture: drives servlets and filters in the test JVM with plain requests (served at http://localhost:8080 +
 * context path + URI; servlet path = first segment of the URI, path info the rest up to '?', query after it) and
 * records the responses; also a session over a map, a filter chain and a servlet config.
 */
public final class Http {

	private Http() {
	}

	/** iXserv boots, and x4db: URLs resolve as in the server (iXserv.run sets the same property). */
	public static void boot() {
		// Calling getState forces iXserv.INSTANCE to be initialised; the returned state is
		// ignored.
		iXserv.INSTANCE.getState();
		// A handler package list that is already set is left alone, so repeated calls change
		// nothing.
		if (System.getProperty("java.protocol.handler.pkgs") == null) {
			System.setProperty("java.protocol.handler.pkgs", "de.lanritro.integration.urlhandlers");
		}
	}

	/**
	 * Encodes user:password as UTF-8 and then Base64, for use as an Authorization header value,
	 * e.g. basic("tester:secret").
	 */
	public static String basic(String credentials) {
		return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A null restconfig leaves that init parameter out, so getInitParameter returns null for it.
	 * The servlet is returned with the type it was passed, so callers keep subclass types such as
	 * ProjectRestServices.
	 */
	static <S extends X4RestServlet> S init(S servlet, String name, String restconfig) throws ServletException {
		Map<String, String> params = new TreeMap<>();
		params.put("name", name);
		if (restconfig != null) {
			params.put("restconfig", restconfig);
		}
		servlet.init(config(name, params));
		return servlet;
	}

	public static ServletConfig config(String name, Map<String, String> initParameters) {
		// Only the init-parameter lookups and the servlet name are answered; getServletContext and
		// every other method return null.
		return (ServletConfig) Proxy.newProxyInstance(Http.class.getClassLoader(), new Class<?>[] {ServletConfig.class}, (proxy, m, args) -> {
			switch (m.getName()) {
				case "getInitParameter": return initParameters.get(args[0]);
				case "getInitParameterNames": return Collections.enumeration(initParameters.keySet());
				case "getServletName": return name;
				default: return null;
			}
		});
	}

	/**
	 * A null body reaches the servlet as an empty input stream. Because a Response starts at
	 * status 200, a servlet that never sets a status reads as 200.
	 */
	public static Response call(HttpServlet servlet, String method, String uri, String body, String... headers) throws Exception {
		Response response = new Response();
		servlet.service(request(method, uri, body == null ? null : body.getBytes(StandardCharsets.UTF_8), headers), response.proxy());
		return response;
	}

	/** headers: name, value, name, value, ... */
	public static HttpServletRequest request(String method, String uri, byte[] body, String... headers) {
		return request("", null, method, uri, body, headers);
	}

	/** A request in the session (null: none) below the context path; body null: empty. */
	public static HttpServletRequest request(String contextPath, HttpSession session, String method, String uri, byte[] body,
			String... headers) {
		// Headers are kept case-insensitively, so getHeader("content-type") finds a Content-Type
		// pair; a repeated name collects its values, and getHeader returns the first. The header
		// strings must come in pairs, since headers[i + 1] is read for every name.
		Map<String, List<String>> header = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (int i = 0; i < headers.length; i += 2) {
			header.computeIfAbsent(headers[i], k -> new ArrayList<>()).add(headers[i + 1]);
		}
		// Example: /rest/meta/7?a=1&b gives path /rest/meta/7, query a=1&b, parameters a=1 and
		// b="" (empty), servlet path /rest and path info /meta/7.
		int q = uri.indexOf('?');
		String path = q < 0 ? uri : uri.substring(0, q);
		String query = q < 0 ? null : uri.substring(q + 1);
		Map<String, String[]> parameters = new TreeMap<>();
		// Parameters are not URL-decoded, and a repeated name keeps only its last value.
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			parameters.put(eq < 0 ? pair : pair.substring(0, eq), new String[] {eq < 0 ? "" : pair.substring(eq + 1)});
		}
		// The search starts at index 1 to skip the leading slash; a path with a single segment
		// such as /rest gets null path info.
		int slash = path.indexOf('/', 1);
		String servletPath = slash < 0 ? path : path.substring(0, slash);
		String pathInfo = slash < 0 ? null : path.substring(slash);
		String contentType = header.containsKey("Content-Type") ? header.get("Content-Type").get(0) : null;
		byte[] content = body == null ? new byte[0] : body;
		ByteArrayInputStream in = new ByteArrayInputStream(content);
		ServletInputStream input = new ServletInputStream() {
			@Override
			public int read() {
				return in.read();
			}

			@Override
			public boolean isFinished() {
				// Reports finished once every byte of the body array has been read.
				return in.available() == 0;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setReadListener(ReadListener listener) {
			}
		};
		return (HttpServletRequest) Proxy.newProxyInstance(Http.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (proxy, m, args) -> {
			switch (m.getName()) {
				case "getMethod": return method;
				case "getProtocol": return "HTTP/1.1";
				case "getRequestURI": return contextPath + path;
				case "getRequestURL": return new StringBuffer("http://localhost:8080" + contextPath + path);
				case "getQueryString": return query;
				case "getServletPath": return servletPath;
				case "getPathInfo": return pathInfo;
				case "getContextPath": return contextPath;
				case "getSession": return session;
				case "getScheme": return "http";
				case "getServerName": return "localhost";
				case "getServerPort": case "getLocalPort": return 8080;
				case "getRemotePort": return 40000;
				case "getRemoteAddr": case "getLocalAddr": return "127.0.0.1";
				// The first value of a header is looked up through the case-insensitive map.
				case "getHeader": return header.containsKey(args[0]) ? header.get(args[0]).get(0) : null;
				case "getHeaders": return Collections.enumeration(header.getOrDefault(args[0], List.of()));
				case "getHeaderNames": return Collections.enumeration(header.keySet());
				case "getDateHeader": return -1L;
				case "getContentType": return contentType;
				// Cuts the charset out of the Content-Type: text/xml; charset=UTF-8 gives UTF-8,
				// and surrounding quotes are removed; without charset= the result is null.
				case "getCharacterEncoding": return contentType != null && contentType.contains("charset=") ? contentType.replaceAll(".*charset=\"?([^;\"]+).*", "$1") : null;
				// The byte count of the body, which is 0 when the body was null.
				case "getContentLength": return content.length;
				case "getInputStream": return input;
				case "getParameter": return parameters.containsKey(args[0]) ? parameters.get(args[0])[0] : null;
				case "getParameterMap": return parameters;
				case "getParameterNames": return Collections.enumeration(parameters.keySet());
				// Defaults keep methods with a boolean or int return type from failing when a null
				// would be unboxed: these answer false or 0, and all other methods answer null.
				default: return m.getReturnType() == boolean.class ? Boolean.FALSE : m.getReturnType() == int.class ? 0 : null;
			}
		});
	}

	/**
	 * A session over the given map: only getAttribute and setAttribute work, writes land in the
	 * caller's map, and every other method throws UnsupportedOperationException naming that
	 * method.
	 */
	public static HttpSession session(Map<String, Object> attributes) {
		return (HttpSession) Proxy.newProxyInstance(Http.class.getClassLoader(), new Class<?>[] {HttpSession.class}, (proxy, m, args) -> {
			switch (m.getName()) {
				case "getAttribute": return attributes.get(args[0]);
				case "setAttribute": attributes.put((String) args[0], args[1]); return null;
				default: throw new UnsupportedOperationException(m.getName());
			}
		});
	}

	/** A filter chain that keeps the request it was passed on with. */
	public static final class Chain implements FilterChain {
		/**
		 * Stays null when the filter never called doFilter, so a test can tell a request that was
		 * stopped from one that was passed on.
		 */
		public ServletRequest passed;

		@Override
		public void doFilter(ServletRequest request, ServletResponse response) {
			// Only records the request; nothing further runs and the response is left untouched.
			passed = request;
		}
	}

	/** The recorded response. */
	public static final class Response {
		/**
		 * Starts at 200, matching a servlet that writes a body without setting a status.
		 */
		public int status = 200;
		public String contentType;
		public final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		public final List<Cookie> cookies = new ArrayList<>();
		/**
		 * Collects everything written through both the output stream and the writer.
		 */
		private final ByteArrayOutputStream body = new ByteArrayOutputStream();
		private PrintWriter writer;

		public String header(String name) {
			// The first value of the header, looked up case-insensitively; null when the header
			// was never set.
			return headers.containsKey(name) ? headers.get(name).get(0) : null;
		}

		public String cookie(String name) {
			// The first cookie whose name matches exactly, case-sensitively; null when there is
			// none.
			return cookies.stream().filter(c -> c.getName().equals(name)).map(Cookie::getValue).findFirst().orElse(null);
		}

		public String body() {
			// The writer buffers inside OutputStreamWriter, so it is flushed first; otherwise text
			// written through getWriter could be missing from the body.
			if (writer != null) {
				writer.flush();
			}
			return body.toString(StandardCharsets.UTF_8);
		}

		public HttpServletResponse proxy() {
			// Each proxy gets its own stream object, but all of them write into this Response's
			// single body.
			ServletOutputStream output = new ServletOutputStream() {
				@Override
				public void write(int b) {
					body.write(b);
				}

				@Override
				public boolean isReady() {
					return true;
				}

				@Override
				public void setWriteListener(WriteListener listener) {
				}
			};
			return (HttpServletResponse) Proxy.newProxyInstance(Http.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class}, (proxy, m, args) -> {
				switch (m.getName()) {
					// sendError records only the status code; a message argument is dropped and
					// nothing is written to the body.
					case "setStatus": case "sendError": status = (Integer) args[0]; return null;
					case "getStatus": return status;
					case "sendRedirect": status = 302; headers.put("Location", new ArrayList<>(List.of((String) args[0]))); return null;
					// The set methods replace any earlier values and the add methods append to
					// them; date and int values are stored as their String.valueOf text.
					case "setHeader": case "setDateHeader": case "setIntHeader":
						headers.put((String) args[0], new ArrayList<>(List.of(String.valueOf(args[1])))); return null;
					case "addHeader": case "addDateHeader": case "addIntHeader":
						headers.computeIfAbsent((String) args[0], k -> new ArrayList<>()).add(String.valueOf(args[1])); return null;
					case "getHeader": return header((String) args[0]);
					case "containsHeader": return headers.containsKey(args[0]);
					case "setContentType": contentType = (String) args[0]; return null;
					case "getContentType": return contentType;
					// Always UTF-8, which matches the encoding getWriter uses.
					case "getCharacterEncoding": return "UTF-8";
					case "addCookie": cookies.add((Cookie) args[0]); return null;
					case "getOutputStream": return output;
					// The writer is created once and reused, so text from repeated getWriter calls
					// goes into the same buffer.
					case "getWriter":
						if (writer == null) {
							writer = new PrintWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8));
						}
						return writer;
					default: return m.getReturnType() == boolean.class ? Boolean.FALSE : m.getReturnType() == int.class ? 0 : null;
				}
			});
		}
	}
}
