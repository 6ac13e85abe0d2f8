package de.lanritro.integration.starter.rest;

import de.lanritro.integration.server.iXserv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ReadListener;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Test fixture: drives a REST servlet in the test JVM with a plain request (served at
 * http://localhost:8080, context "", servlet path = first segment of the URI) and records the
 * response.
 */
final class Http {

	private Http() {
	}

	/** iXserv boots, and x4db: URLs resolve as in the server (iXserv.run sets the same property). */
	static void boot() {
		iXserv.INSTANCE.getState();
		if (System.getProperty("java.protocol.handler.pkgs") == null) {
			System.setProperty("java.protocol.handler.pkgs", "de.lanritro.integration.urlhandlers");
		}
	}

	static <S extends X4RestServlet> S init(S servlet, String name, String restconfig) throws ServletException {
		Map<String, String> params = new TreeMap<>();
		params.put("name", name);
		if (restconfig != null) {
			params.put("restconfig", restconfig);
		}
		servlet.init((ServletConfig) Proxy.newProxyInstance(Http.class.getClassLoader(), new Class<?>[] {ServletConfig.class},
				(proxy, method, args) -> method.getName().equals("getInitParameter") ? params.get(args[0]) : name));
		return servlet;
	}

	static Response call(X4RestServlet servlet, String method, String uri, String body, String... headers) throws Exception {
		Response response = new Response();
		servlet.service(request(method, uri, body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8), headers), response.proxy());
		return response;
	}

	/** headers: name, value, name, value, ... */
	static HttpServletRequest request(String method, String uri, byte[] body, String... headers) {
		Map<String, List<String>> header = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (int i = 0; i < headers.length; i += 2) {
			header.computeIfAbsent(headers[i], k -> new ArrayList<>()).add(headers[i + 1]);
		}
		int slash = uri.indexOf('/', 1);
		String servletPath = slash < 0 ? uri : uri.substring(0, slash);
		String pathInfo = slash < 0 ? null : uri.substring(slash);
		String contentType = header.containsKey("Content-Type") ? header.get("Content-Type").get(0) : null;
		ByteArrayInputStream in = new ByteArrayInputStream(body);
		ServletInputStream input = new ServletInputStream() {
			@Override
			public int read() {
				return in.read();
			}

			@Override
			public boolean isFinished() {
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
				case "getRequestURI": return uri;
				case "getRequestURL": return new StringBuffer("http://localhost:8080" + uri);
				case "getServletPath": return servletPath;
				case "getPathInfo": return pathInfo;
				case "getContextPath": return "";
				case "getScheme": return "http";
				case "getServerName": return "localhost";
				case "getServerPort": case "getLocalPort": return 8080;
				case "getRemotePort": return 40000;
				case "getRemoteAddr": case "getLocalAddr": return "127.0.0.1";
				case "getHeader": return header.containsKey(args[0]) ? header.get(args[0]).get(0) : null;
				case "getHeaders": return Collections.enumeration(header.getOrDefault(args[0], List.of()));
				case "getHeaderNames": return Collections.enumeration(header.keySet());
				case "getContentType": return contentType;
				case "getCharacterEncoding": return contentType != null && contentType.contains("charset=") ? contentType.replaceAll(".*charset=\"?([^;\"]+).*", "$1") : null;
				case "getContentLength": return body.length;
				case "getInputStream": return input;
				case "getParameterMap": return Map.of();
				case "getParameterNames": return Collections.emptyEnumeration();
				default: return m.getReturnType() == boolean.class ? Boolean.FALSE : m.getReturnType() == int.class ? 0 : null;
			}
		});
	}

	/** The recorded response. */
	static final class Response {
		int status = 200;
		String contentType;
		final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		final List<Cookie> cookies = new ArrayList<>();
		private final ByteArrayOutputStream body = new ByteArrayOutputStream();
		private PrintWriter writer;

		String header(String name) {
			return headers.containsKey(name) ? headers.get(name).get(0) : null;
		}

		String body() {
			if (writer != null) {
				writer.flush();
			}
			return body.toString(StandardCharsets.UTF_8);
		}

		HttpServletResponse proxy() {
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
					case "setStatus": case "sendError": status = (Integer) args[0]; return null;
					case "getStatus": return status;
					case "sendRedirect": status = 302; headers.put("Location", new ArrayList<>(List.of((String) args[0]))); return null;
					case "setHeader": case "setDateHeader": case "setIntHeader":
						headers.put((String) args[0], new ArrayList<>(List.of(String.valueOf(args[1])))); return null;
					case "addHeader": case "addDateHeader": case "addIntHeader":
						headers.computeIfAbsent((String) args[0], k -> new ArrayList<>()).add(String.valueOf(args[1])); return null;
					case "getHeader": return header((String) args[0]);
					case "containsHeader": return headers.containsKey(args[0]);
					case "setContentType": contentType = (String) args[0]; return null;
					case "getContentType": return contentType;
					case "getCharacterEncoding": return "UTF-8";
					case "addCookie": cookies.add((Cookie) args[0]); return null;
					case "getOutputStream": return output;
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
