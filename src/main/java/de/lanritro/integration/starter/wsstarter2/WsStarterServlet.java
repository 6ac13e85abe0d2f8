/*
 * Serves SOAP web services over HTTP. init builds one WsService per configured repository
 * document, registers its MBean and keys it by urlPart, and destroy unregisters them. GET returns
 * a stored WSDL when the path names a service and the wsdl parameter is present. POST picks the
 * operation from the SOAPAction header and checks that the service is in service. It then cuts the
 * payload out of the SOAP request at the operation's IOModel depth, runs the configured workflow
 * and wraps its result back at the same depth. Errors are reported as plain-text status pages.
 */
package de.lanritro.integration.starter.wsstarter2;

import de.lanritro.Copyright;
import de.lanritro.integration.server.api.Result;
import de.lanritro.integration.server.iXserv;
import de.lanritro.integration.server.license.model.InvalidLicenseException;
import de.lanritro.integration.util.config.X4ConfigFactory;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.x4.server.project.repository.ServerConfiguration;
import de.lanritro.x4.server.project.repository.internal.beans.RepositoryRelativeFilePath;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class WsStarterServlet extends HttpServlet {
  public static final Logger LOGGER = LoggerFactory.getLogger(WsStarterServlet.class);

  /**
   * Keyed by urlPart and matched against the request path info, which starts with a slash, so
   * urlpart="/orders" answers .../orders; only init writes to this map.
   */
  private final Map<String, WsService> services = new HashMap<>();

  /**
   * Both content types can be overridden in init from configuration.
   */
  private String contentTypeGET = "application/wsdl+xml";

  private String contentTypePOST = "text/xml";

  @Override
  protected void doGet(final HttpServletRequest req, final HttpServletResponse resp)
      throws ServletException, IOException {
    final String servicePath = req.getPathInfo();
    final WsService service = services.get(servicePath);

    // Only the presence of the wsdl parameter matters, so ?wsdl with no value works; anything
    // else, or an unknown path, gets 404.
    if (req.getParameterMap().containsKey("wsdl")) {
      if (service != null) {
        resp.setContentType(contentTypeGET);
        service.writeWSDL(resp.getOutputStream());
      } else {
        resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
      }
    } else {
      resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
    }
  }

  @Override
  protected void doPost(final HttpServletRequest req, final HttpServletResponse resp)
      throws ServletException, IOException {
    // look up the service by the request path
    final WsService service = services.get(req.getPathInfo());
    if (service == null) {
      resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    if (!checkInService(resp, service)) {
      return;
    }
    // Get action from SOAP REQUEST HEADER
    String action = req.getHeader("SOAPAction");
    // Strips one pair of surrounding quotes, so a header value "getOrder" with its quotes becomes
    // getOrder, and quoted and bare headers find the same operation.
    if (action != null && action.startsWith("\"") && action.endsWith("\"")) {
      action = action.substring(1, action.length() - 1);
    }
    final String soapAction = action;
    final Operation operation = service.operations.get(soapAction);

    // Logged before validation, so unknown actions also show up in the log.
    logCalledOperation(req.getPathInfo(), service, soapAction, operation);

    if (!checkValidOperation(resp, req.getPathInfo(), service, soapAction, operation)) {
      return;
    }

    try {
      final Document doc = DOM4jUtils.readDocument(req.getInputStream());
      // Null when the IOModel finds nothing, e.g. for a non-SOAP root; the workflow then gets a
      // null input document.
      final Element data = operation.io.getElement(doc);

      Document x4input = null;
      if (data != null) {
        x4input = DocumentFactory.getInstance().createDocument();
        // detach removes the element from the request tree, since a dom4j node that still has a
        // parent cannot be added elsewhere.
        x4input.add(data.detach());
      }

      service.incrementCounter();
      final Result result = iXserv.INSTANCE.executeWorkflow(operation.x4User, operation.x4Process,
          null, x4input);

      final Document x4output = result.getResultAsX4Document().getAsDocument();

      final Element rootElement = x4output.getRootElement();
      // Detached for the same reason, before createResponse re-parents it inside Body or Envelope.
      rootElement.detach();

      final Document ret = operation.io.createResponse(rootElement);

      writeResult(resp, ret);
    } catch (final DocumentException | IOException | InvalidLicenseException e) {
      LOGGER.error("Problems while processing SOAP request.", e);
      sendInvocationError(resp, service, soapAction);
    }
  }

  private void sendInvocationError(final HttpServletResponse resp, final WsService service,
      final String soapAction) {
    resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    resp.setContentType("text/plain");
    // A failing getWriter is only logged, since the status has already been set.
    try (PrintWriter out = resp.getWriter()) {
      out.println("HTTP 500 - Server Error\n");
      out.println(
          "The operation " + soapAction + " in the service " + service.getName() + " produced an error.");
      out.println("Please contact the administrator to get the problem resolved.");
    } catch (final IOException e) {
      LOGGER.warn("Problems while reporting an exception to the caller.", e);
    }
  }

  private boolean checkInService(final HttpServletResponse resp, final WsService service)
      throws IOException {
    // An offline service answers 503 before the SOAPAction header is read.
    if (!service.isInService()) {
      resp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
      resp.setContentType("text/plain");
      try (PrintWriter writer = resp.getWriter()) {
        writer.println("HTTP 503 - Service Unavailable\n");
        writer.println("This service is currently offline, please retry later.");
      }
      return false;
    }
    return true;
  }

  private void writeResult(final HttpServletResponse resp, final Document ret) throws IOException {
    resp.setContentType(contentTypePOST);
    final XMLWriter writer = new XMLWriter(resp.getOutputStream());
    writer.write(ret);
  }

  private boolean checkValidOperation(final HttpServletResponse resp, final String servicePath,
      final WsService service, final String soapAction, final Operation operation)
      throws IOException {
    if (servicePath == null || servicePath.length() == 0) {
      resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
      return false;
    }

    // An unknown action gets 501 with the list of operation names, so the caller can see which
    // SOAPAction values are accepted.
    if (operation == null) {
      resp.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
      resp.setContentType("text/plain");
      try (PrintWriter writer = resp.getWriter()) {
        writer.println("HTTP 501 - Not Implemented\n");
        writer.println("Operation not available in this service: " + soapAction);
        writer.println("The Service " + service.getName() + " has the following operations:");
        for (final String opname : service.operations.keySet()) {
          writer.println(" - " + opname);
        }
      }
      return false;
    }
    return true;
  }

  private void logCalledOperation(final String servicePath, final WsService service,
      final String soapAction, final Operation operation) {

    // The guard skips the string concatenation when info logging is off; service and operation may
    // be null here.
    if (LOGGER.isInfoEnabled()) {
      LOGGER.info("Service path: " + servicePath);
      LOGGER.info("Soap Action : " + soapAction);
      if (service != null) {
        LOGGER.info("Service name: " + service.getName());
      }
      if (operation != null) {
        LOGGER.info("Operation name: " + operation.name);
        LOGGER.info("Operation process: " + operation.x4User + "@" + operation.x4Process);
      }
    }
  }

  @Override
  public void destroy() {
    // Each unregistration failure is logged, and the loop continues with the next service.
    for (final WsService service : services.values()) {
      try {
        service.unregisterMBean();
      } catch (final Exception e) {
        LOGGER.warn("could not unregister service " + service.getName(), e);
      }
    }
  }

  @Override
  public void init() throws ServletException {
    final List<RepositoryRelativeFilePath> paths = ServerConfiguration.INSTANCE
        .getWebServiceConfigurations();

    if (!paths.isEmpty()) {
      LOGGER.warn(
          "WS2 Starter is deprecated and will be removed in a future version. Use ReST Starter instead.");
    }

    // A document that fails to load or register is logged and skipped, so one bad configuration
    // does not stop the others; a later service with the same urlPart replaces an earlier one in
    // the map.
    for (final RepositoryRelativeFilePath documentPath : paths) {
      try {
        final WsService service = new WsService(documentPath);
        service.registerMBean();
        services.put(service.getUrlPart(), service);
      } catch (final Exception e) {
        LOGGER.error("Problems while initializing WS " + documentPath, e);
      }
    }
    String s = X4ConfigFactory.get().getValue("x4.wsstarter2.contentTypeGET");
    // Blank or missing values keep the defaults; a value is trimmed before use.
    s = s == null ? s : s.trim();
    if (s != null && s.length() > 0) {
      contentTypeGET = s.trim();
    }
    s = X4ConfigFactory.get().getValue("x4.wsstarter2.contentTypePOST");
    s = s == null ? s : s.trim();
    if (s != null && s.length() > 0) {
      contentTypePOST = s.trim();
    }
  }
}
