/*
 * Loads a WSDL definition, first by letting WSIF read the location directly. When that fails for
 * any reason, it downloads the text over HTTP, with optional credentials and a proxy taken from
 * system properties, and parses that text instead.
 */
package de.lanritro.integration.adapter.wsadapter.request;

import de.lanritro.Copyright;

import java.io.IOException;

import javax.wsdl.Definition;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.wsif.util.WSIFUtils;

/**
 * Helper class for getting a WSDL
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class WSDLReader {

  public WSDLReader() {
  }

  public Definition getWSDL(String wsdlLocation, String login, String pwd) throws HttpException, IOException {
    try {
      return WSIFUtils.getDefinitionFromLocation(null, wsdlLocation);
    } catch (Exception e) {
      // The first exception is dropped; any failure in the HTTP fallback or in the second parse
      // propagates to the caller.
      String content = readFromHTTP(wsdlLocation, login, pwd);

      return (Definition) WSIFUtils.getDefinitionFromContent(null, content);
    }

  }

  private String readFromHTTP(String wsdlLocation, String login, String pwd) throws HttpException, IOException {
    GetMethod get = new GetMethod(wsdlLocation);
    String retVal = null;

    HttpClient client = new HttpClient();

    HostConfiguration conf = new HostConfiguration();
    // The proxy is set only when http.proxyHost is present, and in that case http.proxyPort is
    // parsed as an integer.
    if (System.getProperty("http.proxyHost") != null) {
      conf.setProxy(System.getProperty("http.proxyHost"), Integer.parseInt(System.getProperty("http.proxyPort")));
    }

    client.setHostConfiguration(conf);

    // Credentials are registered only when login is non-null.
    if (login != null) {
      client.getState().setCredentials(null, new UsernamePasswordCredentials(login, pwd));
    }

    get.setFollowRedirects(true);

    client.executeMethod(get);
    retVal = get.getResponseBodyAsString();

    return retVal;
  }
}
