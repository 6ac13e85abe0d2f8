/*
 * Serves a WADL description of the REST configuration. The configuration published in
 * REST_CONFIG_CONTEXT is serialized to XML and transformed by the bundled generateWADL.xsl
 * stylesheet, with the base URL and the path segments passed as parameters. Under a Remainder
 * node, the requested path below the node is appended to the configured wadlPath. If there is no
 * configuration or the transformation fails, the empty WADL application document is written
 * instead.
 */
package de.lanritro.integration.starter.rest.service;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.map.TransformerFactory;
import de.lanritro.integration.starter.rest.AccessCheck;
import de.lanritro.integration.starter.rest.AccessDeniedException;
import de.lanritro.integration.starter.rest.MethodNotAllowedException;
import de.lanritro.integration.starter.rest.PathPart;
import de.lanritro.integration.starter.rest.RestConfig;
import de.lanritro.integration.starter.rest.Service;
import de.lanritro.integration.starter.rest.logging.http.HttpLogInfo;
import de.lanritro.integration.util.X4XMLReaderFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class WadlService extends Service {
  static final Logger LOGGER = LoggerFactory.getLogger(WadlService.class);

  public static final String EMPTY_WADL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
      + "<application xmlns=\"http://wadl.dev.java.net/2009/02\""
      + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
      + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
      + " xsi:schemaLocation=\"http://wadl.dev.java.net/2009/02 wadl.xsd\"/>";

  public static final String TYPE_ID = "Wadl";

  /**
   * Inheritable, so threads started by the thread that set it see the same configuration. If it is
   * unset when execute runs, the empty WADL is returned.
   */
  public static final ThreadLocal<RestConfig> REST_CONFIG_CONTEXT = new InheritableThreadLocal<>();

  enum Mode {
    NODE, NODE_AND_SUBTREE
  }

  private final Mode mode;
  private final Optional<String> base;
  private final Optional<String> basePath;
  private final String path;

  public WadlService(Element config, AccessCheck defaultAccess) {
    // NODE_AND_SUBTREE applies when the configuration element's parent is named Remainder,
    // compared case-insensitively.
    this.mode = "Remainder".equalsIgnoreCase(config.getParent().getName()) ? Mode.NODE_AND_SUBTREE : Mode.NODE;
    this.path = Optional.ofNullable(config.attributeValue("wadlPath")).orElse("/");
    this.base = Optional.ofNullable(config.attributeValue("wadlBase"));
    this.basePath = Optional.ofNullable(config.attributeValue("wadlBasePath"));
  }

  @Override
  public String getHandleTypeId() {
    return TYPE_ID;
  }


  @Override
  public void execute(HttpServletRequest request, HttpServletResponse response, List<PathPart> pathParts, HttpLogInfo info)
      throws AccessDeniedException, MethodNotAllowedException, IOException {

    final Optional<RestConfig> config = Optional.ofNullable(REST_CONFIG_CONTEXT.get());
    // If getPathWithoutRemainder yields "api", restNodePath becomes "/api", and a path info of
    // "/api/items" leaves "/items" to append in subtree mode.
    String restNodePath = "/";

    if (config.isPresent()) {
      restNodePath += config.get().getPathWithoutRemainder(request.getPathInfo());
    }

    // With the default wadlPath "/", this gives "//items"; generateWADL drops the empty segments,
    // so the extra slash does no harm.
    response.getWriter().write(generateWADL(
        config,
        Optional.of(buildWadlBase(request)),
        path + (mode.equals(Mode.NODE) ? "" : request.getPathInfo().substring(restNodePath.length())))
            .orElse(EMPTY_WADL));
  }

  @Override
  protected void reportConfigurationInto(Element container) {}

  private String buildWadlBase(HttpServletRequest request) {
    if (this.base.isPresent() || this.basePath.isPresent()) {
      final String baseString = this.base.orElse("");
      final String basePathString = this.basePath.orElse("/");
      return baseString + ((baseString.endsWith("/") && basePathString.startsWith("/")) ? basePathString.substring(1) : basePathString);
    }
    // Only port 80 is left out, whatever the scheme, so HTTPS on 443 still gets ":443".
    return request.getScheme() + "://"
        + request.getServerName()
        + (request.getServerPort() != 80 ? (":" + request.getServerPort()) : "")
        + request.getContextPath()
        + request.getServletPath();

  }

  public static Optional<String> generateWADL(Optional<RestConfig> config, Optional<String> base, String path) {
    if (config.isPresent()) {
      try (StringWriter out = new StringWriter();
          InputStream xsl = WadlService.class.getResourceAsStream("generateWADL.xsl")) {
        Transformer transformer = TransformerFactory.createTransformer(new SAXSource(new InputSource(xsl)));

        final InputSource in = new InputSource(new StringReader(config.get().toXml().asXML()));
        transformer.setParameter("base", base.orElse("/"));
        // Splitting and dropping empty segments turns "//items/42" into the list [items, 42].
        transformer.setParameter("path", Stream.of(path.split("/")).filter(p -> !p.isEmpty()).collect(Collectors.<String> toList()));
        transformer.transform(new SAXSource(X4XMLReaderFactory.createXMLReader(), in), new StreamResult(out));
        return Optional.of(out.getBuffer().toString());
      } catch (TransformerException | SAXException | IOException e) {
        // The error is logged and an empty result returned, so execute falls back to EMPTY_WADL.
        LOGGER.error("Could not generate WADL for given path \"" + path + "\".", e);
      }
    }
    return Optional.empty();
  }
}
