/*
 * Exposes an HTTP exchange as XML for a process and builds the HTTP response from the XML it
 * returns. The input handler assembles a Request document with Path, Connection, Headers, Query,
 * Security and Body sections, carrying the body as Base64 text. The output handler expects a
 * Response document. A required Status element sets the code, optional Headers add response
 * headers, and optional Content is decoded from Base64 or hex text, interleaved with Stream
 * elements whose URLs are fetched and transcoded. Status and headers are applied before any
 * content is written.
 */
package de.lanritro.integration.starter.rest.iomode;

import com.Ostermiller.util.Base64;

import de.lanritro.Copyright;
import de.lanritro.integration.pdp.URMPermissionPDP;
import de.lanritro.integration.server.api.Result;
import de.lanritro.integration.starter.rest.PathPart;
import de.lanritro.integration.util.StreamUtil;
import de.lanritro.integration.util.XML10Support;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;
import de.lanritro.jaas_support.HasAttributes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.Principal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.util.DateParseException;
import org.apache.commons.httpclient.util.DateUtil;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class HttpMetaXml {

  private static final Logger LOGGER = LoggerFactory.getLogger(HttpMetaXml.class);

  public static X4Document inputHandler(HttpServletRequest request, List<PathPart> pathParts, String realm, Subject subject) throws IOException {
    Document inputDoc = DocumentFactory.getInstance().createDocument();
    Element inputRoot = inputDoc.addElement("Request");
    addHttpPath(inputRoot.addElement("Path"), request, pathParts);
    addHttpConnection(inputRoot.addElement("Connection"), request);
    addHttpHeaders(inputRoot.addElement("Headers"), request);
    addHttpQuery(inputRoot.addElement("Query"), request);
    addSecurity(inputRoot.addElement("Security"), realm, subject);
    // The body is read last; reading it consumes the request input stream, which is closed
    // afterwards.
    addHttpBody(inputRoot.addElement("Body"), request);
    return X4DocumentFactory.createX4Document(inputDoc);
  }

  private static void addHttpConnection(Element container, HttpServletRequest request) {
    DOM4jUtils.addTextElement(container, "Scheme", request.getScheme());
    DOM4jUtils.addBooleanElement(container, "IsSecure", request.isSecure());
    Element remote = container.addElement("Remote");
    DOM4jUtils.addTextElement(remote, "Address", request.getRemoteAddr());
    DOM4jUtils.addIntegerElement(remote, "Port", request.getRemotePort());
    DOM4jUtils.addTextElement(remote, "User", request.getRemoteUser());
    Element local = container.addElement("Local");
    DOM4jUtils.addTextElement(local, "Address", request.getLocalAddr());
    DOM4jUtils.addIntegerElement(local, "Port", request.getLocalPort());
    Element server = container.addElement("Server");
    DOM4jUtils.addTextElement(server, "Name", request.getServerName());
    DOM4jUtils.addIntegerElement(server, "Port", request.getServerPort());
  }

  private static void addHttpHeaders(Element container, HttpServletRequest request) {
    Enumeration<String> names = request.getHeaderNames();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
    while (names.hasMoreElements()) {
      String name = names.nextElement();
      // A header sent with several values yields one Header element per value, each repeating the
      // name.
      Enumeration<String> values = request.getHeaders(name);
      while (values.hasMoreElements()) {
        String value = values.nextElement();
        Element header = container.addElement("Header");
        if (name != null) {
          // Lowercasing gives consumers one spelling to match, since HTTP header names are
          // case-insensitive.
          DOM4jUtils.addTextElement(header, "Name", name.toLowerCase());
        }
        DOM4jUtils.addTextElement(header, "Value", value);
        // Values that DateUtil accepts as HTTP dates get an extra Date child, formatted in the JVM
        // default time zone with its offset. Other values only raise the ignored exception.
        try {
          Date date = DateUtil.parseDate(value);
          DOM4jUtils.addDateElement(header, "Date", date, sdf);
        } catch (DateParseException ignored) {
          // not a date header value
        }
      }
    }
  }

  private static void addHttpQuery(Element container, HttpServletRequest request) {
    String queryString = request.getQueryString();
    if (queryString != null) {
      // The raw query string is kept as sent, still URL-encoded, alongside the decoded parameters
      // below.
      addText(container.addElement("QueryString"), queryString);
    }
    Enumeration<String> names = request.getParameterNames();
    while (names.hasMoreElements()) {
      String name = names.nextElement();
      // Each value of a repeated parameter becomes its own Parameter element with the name as
      // attribute. Under the servlet API, parameters include form fields of a urlencoded POST body
      // as well as the query.
      for (String value : request.getParameterValues(name)) {
        Element param = container.addElement("Parameter");
        param.addAttribute("name", name);
        addText(param, value);
      }
    }
  }

  private static void addHttpPath(Element container, HttpServletRequest request, List<PathPart> parts) {
    container.addElement("Method").addText(request.getMethod());
    String fullPath = request.getRequestURL().toString();
    addText(container.addElement("FullPath"), fullPath);
    try {
      URI uri = new URI(fullPath);
      uri = uri.resolve("/");
      addText(container.addElement("Server"), uri.toString());
    } catch (URISyntaxException e) {
      // A URL the URI parser rejects only loses the Server element; the rest of Path is still
      // filled.
      LOGGER.warn("Unable to produce server part of request.", e);
    }
    addText(container.addElement("RequestPath"), request.getRequestURI());
    // Context path plus servlet path is the prefix in front of PathInfo. PathInfo may be null, and
    // addText then leaves its element empty.
    addText(container.addElement("ContextPrefix"), request.getContextPath() + request.getServletPath());
    addText(container.addElement("PathInfo"), request.getPathInfo());
    addPathParts(container.addElement("Parts"), parts);
  }

  private static void addPathParts(Element container, List<PathPart> parts) {
    for (PathPart part : parts) {
      part.addTo(container);
    }
  }

  private static void addSecurity(Element element, String realm, Subject subject) {
    // The realm attribute appears only for a non-empty realm, and a null subject leaves Security
    // with no children.
    if (realm != null && realm.length() != 0) {
      element.addAttribute("realm", realm);
    }
    if (subject != null) {
      // user principals and groups this subject represents.
      for (Principal p : subject.getPrincipals()) {
        writePrincipal(element, p);
      }
    }
  }

  private static void writePrincipal(Element parent, Principal principal) {
    if (principal == null) {
      return;
    }
    // A non-null member enumeration from URMPermissionPDP marks the principal as a group. Such a
    // principal is written as Group with its members nested recursively; any other principal
    // becomes a plain Principal element.
    Enumeration<? extends Principal> members = URMPermissionPDP.members(principal);
    if (members != null) {
      writeGroup(parent, principal, members);
    } else {
      makePrincipalElement(parent, "Principal", principal);
    }
  }

  private static void writeGroup(Element parent, Principal group, Enumeration<? extends Principal> members) {
    Element element = makePrincipalElement(parent, "Group", group);
    while (members.hasMoreElements()) {
      writePrincipal(element, members.nextElement());
    }
  }

  private static Element makePrincipalElement(Element parent, String elementName, Principal principal) {
    Element element = parent.addElement(elementName);
    // The class attribute carries the principal's fully qualified class name, so consumers can
    // tell principal kinds apart.
    element.addAttribute("class", principal.getClass().getName());
    String name = principal.getName();
    if (name != null) {
      element.addAttribute("name", name);
    }
    // maybe it has attributes?
    if (principal instanceof HasAttributes) {
      HasAttributes attributed = (HasAttributes) principal;
      Map<String, String> map = attributed.getAttributeMap();
      // Entries with a null value are skipped as well.
      for (Map.Entry<String, String> entry : map.entrySet()) {
        String key = entry.getKey();
        String value = entry.getValue();
        // only keys that are valid attribute names are written, others are dropped
        if (key != null && XML10Support.isNcName(key) && value != null) {
          element.addAttribute(key, value);
        }
      }
    }
    return element;
  }

  private static void addHttpBody(Element container, HttpServletRequest request) throws IOException {
    try (InputStream is = request.getInputStream()) {
      if (is != null) {
        // The whole body is held in memory before it is Base64-encoded, and the encoding attribute
        // tells readers how to decode the text.
        byte[] bodyBytes = StreamUtil.readToArray(is);
        String content = Base64.encodeToString(bodyBytes, true);
        addText(container, content);
        container.addAttribute("encoding", "base64");
      }
    }
  }

  private static void addText(Element element, String text) {
    if (element != null && text != null) {
      element.addText(text);
    }
  }


  public static void outputHandler(Result result, HttpServletResponse response) throws IOException {
    int status = result.getNumStatus();
    // A negative process status becomes HTTP 500 carrying the number, and nothing else is written.
    if (status < 0) {
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Process terminated with status " + status);
      return;
    }
    X4Document x4document = result.getResultAsX4Document();
    // Only a missing result document yields 204; any document that is present must have a Response
    // root.
    if (x4document == null) {
      response.setStatus(HttpServletResponse.SC_NO_CONTENT);
      return;
    }
    // Parsing problems and a wrong root surface as DocumentException and leave this method as an
    // IOException with it as cause.
    try {
      Document doc = x4document.getAsDocument();
      Element root = doc.getRootElement();
      if (!"Response".equals(root.getName())) {
        throw new DocumentException("Unexpected root element. Got: " + root.getName());
      }
      // status first, then headers, then the body
      handleResponseStatus(root, response);
      handleResponseHeaders(root, response);
      handleResponseContent(root, response);
    } catch (DocumentException e) {
      // this indicates a problem in the answer from the script
      throw new IOException(e);
    }
  }

  private static void handleResponseStatus(Element root, HttpServletResponse response) throws DocumentException {
    // Status is the one required element. Its code attribute is parsed as an integer, so a missing
    // or non-numeric code throws NumberFormatException rather than DocumentException.
    Element element = root.element("Status");
    if (element == null) {
      throw new DocumentException("Missing required Status element.");
    }
    String value = element.attributeValue("code");
    int code = Integer.parseInt(value);
    response.setStatus(code);
  }

  private static void handleResponseHeaders(Element root, HttpServletResponse response) {
    Element headers = root.element("Headers");
    if (headers != null) {
      // The Date pattern has no zone field, so each Date element is read in this formatter's time
      // zone. That zone is the JVM default unless a timezone attribute overrides it for that
      // header.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      for (Element header : headers.elements("Header")) {
        Date date = null;
        String name = header.elementText("Name");
        String value = header.elementText("Value");
        Element dateElement = header.element("Date");
        if (dateElement != null) {
          // A Date that fails to parse yields null, and the header falls back to its Value text.
          date = decodeDateHeader(name, dateElement, sdf);
        }
        // Headers without a name are skipped, and a parsed Date wins over Value. Both paths use
        // add methods, so repeated names produce repeated headers.
        if (name != null && name.length() > 0) {
          if (date != null) {
            long time = date.getTime();
            response.addDateHeader(name, time);
          } else {
            response.addHeader(name, value);
          }
        }
      }
    }
  }

  private static Date decodeDateHeader(String headerName, Element dateElement, SimpleDateFormat sdf) {
    Date date = null;
    String dateString = dateElement.getText();
    // The formatter's zone is saved and restored after parsing, so a timezone attribute on one
    // header does not carry over to the next header sharing this formatter.
    TimeZone oldTz = sdf.getTimeZone();
    try {
      String timezone = dateElement.attributeValue("timezone");
      if (timezone != null) {
        // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an unknown zone
        // name is read as GMT instead of failing.
        TimeZone newTz = TimeZone.getTimeZone(timezone);
        sdf.setTimeZone(newTz);
      }
      date = sdf.parse(dateString);
    } catch (ParseException e) {
      String message = "The date for a date header could not be parsed: " + headerName + " --> " + dateString;
      LOGGER.warn(message, e);
    }
    sdf.setTimeZone(oldTz);
    return date;
  }

  private static void handleResponseContent(Element root, HttpServletResponse response) throws IOException {
    Element content = root.element("Content");
    if (content != null) {
      // The encoding attribute picks the text decoder: base64, or base16 or hex. Any other value,
      // including none, logs an error and answers 500 without writing content.
      String encoding = content.attributeValue("encoding");
      TextDecoder decoder;
      if ("base64".equals(encoding)) {
        decoder = new Base64Decoder();
      } else if ("base16".equals(encoding) || "hex".equals(encoding)) {
        decoder = new Base16Decoder();
      } else {
        LOGGER.error("Unsupported response content encoding. " + encoding);
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        return;

      }
      try (OutputStream responseStream = response.getOutputStream()) {
        // Child nodes are handled in document order, and text, CDATA and entity-reference nodes
        // feed the decoder. endSequence runs before each element and once after the last node,
        // closing the current decoded run before other output follows. Comments and processing
        // instructions match no case and are ignored.
        for (Node node : DOM4jUtils.nodes(content)) {
          switch (node.getNodeType()) {
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
            case Node.ENTITY_REFERENCE_NODE:
              decoder.decodeNodeText(node, responseStream);
              break;
            case Node.ELEMENT_NODE: {
              decoder.endSequence(responseStream);
              Element element = (Element) node;
              handleContentPartElement(element, responseStream);
            }
          }
        }
        decoder.endSequence(responseStream);
      }

    }
  }

  private static void handleContentPartElement(Element element, OutputStream responseStream) throws IOException {
    String name = element.getName();
    // Only Stream elements are understood; any other element is logged and skipped while the
    // remaining content is still written.
    if ("Stream".equals(name)) {
      handleContentStreamElement(element, responseStream);
    } else {
      LOGGER.error("ignoring unrecognized element in content structure: " + name);
    }
  }

  private static void handleContentStreamElement(Element element, OutputStream responseStream) throws IOException {
    String urlString = element.attributeValue("url");
    // A Stream without a url is logged and skipped. A url that java.net.URL rejects throws
    // MalformedURLException, which is an IOException and ends the whole content handling.
    if (urlString == null || urlString.length() == 0) {
      LOGGER.error("Stream element is missing a url, skipping processing of element.");
      return;
    }
    URL url = new URL(urlString);
    try (InputStream is = getStreamFor(url, element)) {
      StreamTranscoder transcoder = getStreamTranscoder(element);
      // only the source stream is closed here, the response stream stays open
      transcoder.transcode(is, responseStream);
    }
  }

  private static StreamTranscoder getStreamTranscoder(Element element) {
    String type = element.attributeValue("transcoding");
    // A missing attribute falls back to RAW at info level, and a blank one falls back to RAW at
    // error level. Other values are trimmed and passed to selectTranscoder as they are.
    if (type == null) {
      type = "RAW";
      LOGGER.info("transcoding attribute is missing. Using RAW as a fallback.");
    } else {
      type = type.trim();
      if (type.length() == 0) {
        LOGGER.error("transcoding attribute exists, but is not filled. Using RAW as a fallback.");
        type = "RAW";
      }
    }
    return StreamTranscoder.selectTranscoder(type);
  }

  private static InputStream getStreamFor(URL url, Element element) throws IOException {
    String protocol = url.getProtocol().toLowerCase();
    // Protocol case is ignored. http and https go through HttpStream so the element can supply the
    // method and request body; any other scheme, such as file, uses URL.openStream.
    if ("http".equals(protocol) || "https".equals(protocol)) {
      try {
        return HttpStream.doHttpRequest(url, element);
      } catch (URISyntaxException e) {
        // URISyntaxException is wrapped to fit the IOException contract, keeping the original as
        // cause.
        IOException ex = new IOException(e.getMessage());
        ex.initCause(e);
        throw ex;
      }
    } else {
      return url.openStream();
    }
  }

}
