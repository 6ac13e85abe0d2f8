package de.lanritro.integration.starter.wsstarter2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Test fixture: a request built from method, path info, query, headers and body, and a response that keeps status,
 * headers and body, for calling servlets without a container.
 */
final class FakeHttp {

	static HttpServletRequest request(String method, String pathInfo, String query, Map<String, String> headers,
			String body) {
		ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
		ServletInputStream stream = new ServletInputStream() {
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
		Map<String, String[]> parameters = new HashMap<>();
		if (query != null) {
			parameters.put(query, new String[] { "" });
		}
		return (HttpServletRequest) Proxy.newProxyInstance(FakeHttp.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, m, args) -> {
					switch (m.getName()) {
					case "getMethod": return method;
					case "getPathInfo": return pathInfo;
					case "getQueryString": return query;
					case "getParameterMap": return parameters;
					case "getHeader": return headers.get(args[0]);
					case "getContentType": return headers.get("Content-Type");
					case "getInputStream": return stream;
					case "getProtocol": return "HTTP/1.1";
					case "getDateHeader": return -1L;
					case "getHeaders": return Collections.emptyEnumeration();
					default: return null;
					}
				});
	}

	static final class Response {
		int status = HttpServletResponse.SC_OK;
		String contentType;
		final Map<String, String> headers = new HashMap<>();
		final ByteArrayOutputStream body = new ByteArrayOutputStream();

		String body() {
			return body.toString(StandardCharsets.UTF_8);
		}

		HttpServletResponse proxy() {
			ServletOutputStream stream = new ServletOutputStream() {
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
			PrintWriter writer = new PrintWriter(stream, true, StandardCharsets.UTF_8);
			return (HttpServletResponse) Proxy.newProxyInstance(FakeHttp.class.getClassLoader(),
					new Class<?>[] { HttpServletResponse.class }, (proxy, m, args) -> {
						switch (m.getName()) {
						case "setStatus": status = (Integer) args[0]; return null;
						case "setContentType": contentType = (String) args[0]; return null;
						case "addHeader": case "setHeader": headers.put((String) args[0], (String) args[1]); return null;
						case "addIntHeader": headers.put((String) args[0], String.valueOf(args[1])); return null;
						case "getOutputStream": return stream;
						case "getWriter": return writer;
						default: return null;
						}
					});
		}
	}

	private FakeHttp() {
	}
}
