/*
 * Opens an HTTP or HTTPS source for a Stream element. A fresh client takes proxy and TLS settings
 * from system properties, and the request method comes from the element's method attribute, get by
 * default. InputHandler.bodyFromXml prepares the request from the element together with a
 * per-request cookie store. The caller receives the response body as a stream that also closes the
 * client.
 */
package de.lanritro.integration.starter.rest.iomode;

import de.lanritro.Copyright;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.dom4j.Element;

@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class HttpStream {

  /**
   * Method names are matched lowercased; a name not in this map leaves c null in chooseMethod, so
   * newInstance throws NullPointerException.
   */
  private static final Map<String, Class<? extends HttpRequestBase>> requestMethod = new HashMap<>();

  static {
    requestMethod.put("get", HttpGet.class);
    requestMethod.put("post", HttpPost.class);
    requestMethod.put("put", HttpPut.class);
  }

  static InputStream doHttpRequest(URL url, Element element) throws IOException, URISyntaxException {
    HttpRequestBase request = chooseMethod(element);
    HttpClientBuilder clientBuilder = HttpClientBuilder.create()
            .useSystemProperties();
    final CloseableHttpClient client = clientBuilder.build();
    // Tracks whether the returned stream has taken ownership of the client; until then the finally
    // block closes the client on any exception.
    boolean handedOver = false;
    try {
      HttpClientContext localcontext = HttpClientContext.create();
      BasicCookieStore cookies = new BasicCookieStore();
      localcontext.setCookieStore(cookies);
      HttpHost targetHost = makeHttpHost(url);
      request.setURI(url.toURI());
      // The Host header is set to the bare host name, without a port.
      request.setHeader("Host", url.getHost());
      InputHandler.bodyFromXml(request, cookies, element);
      HttpResponse response = client.execute(targetHost, request, localcontext);
      // The caller owns the returned content stream and must close it; closing it also closes
      // the client.
      InputStream result = new FilterInputStream(response.getEntity().getContent()) {
        @Override
        public void close() throws IOException {
          try {
            super.close();
          } finally {
            client.close();
          }
        }
      };
      handedOver = true;
      return result;
    } finally {
      if (!handedOver) {
        client.close();
      }
    }
  }

  private static HttpRequestBase chooseMethod(Element element) {
    String method = element.attributeValue("method", "get");
    method = method.toLowerCase();
    Class<? extends HttpRequestBase> c = requestMethod.get(method);
    try {
      return c.newInstance();
    } catch (InstantiationException e) {
      throw new AssertionError("Failed to invoke parameterless constructor.", e);
    } catch (IllegalAccessException e) {
      throw new AssertionError("Failed to create public object.", e);
    }
  }

  private static HttpHost makeHttpHost(URL url) {
    String host = url.getHost();
    String protocol = url.getProtocol();
    int port = url.getPort();
    if (port == -1) {
      port = url.getDefaultPort();
    }
    return new HttpHost(host, port, protocol);
  }

}
