/*
 * Serves WSDL requests for one SOAP service configuration and builds that service's operation map.
 * The constructor takes ownership of the config and reads its Wsdl element for the access check,
 * mode and url. execute first checks access and HTTP method, then acts by mode: NONE answers not
 * found, PROCESS runs a process, EXTERNAL redirects, and RPC or DOCUMENT render the config through
 * the makeWsdl.xsl stylesheet with Saxon. makeOperationMap keys each Operation element by a
 * SpacedName that is resolved through the configured Namespace elements.
 */
package de.lanritro.integration.starter.rest.service.soap;

import de.lanritro.Copyright;
import de.lanritro.integration.starter.rest.AccessCheck;
import de.lanritro.integration.starter.rest.AccessDeniedException;
import de.lanritro.integration.starter.rest.MethodNotAllowedException;
import de.lanritro.integration.starter.rest.PathPart;
import de.lanritro.integration.starter.rest.Service;
import de.lanritro.integration.starter.rest.iomode.HttpContent;
import de.lanritro.integration.starter.rest.iomode.SoapIoModeFactory;
import de.lanritro.integration.starter.rest.logging.HttpLog;
import de.lanritro.integration.starter.rest.logging.http.HttpLogInfo;
import de.lanritro.integration.starter.rest.logging.http.RequestFailureCause;
import de.lanritro.integration.starter.rest.service.Operation;
import de.lanritro.integration.starter.rest.service.ProcessReference;
import de.lanritro.integration.starter.rest.service.ProcessViaHttpExecutor;
import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.security.auth.Subject;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.TransformerFactoryImpl;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class WsdlGenerator extends Service {

  public static final String TYPE_ID = "WSDLGenerator";

  private final WsdlMode wsdlMode;
  private final Element serviceConfig;
  private final AccessCheck wsdlAccess;
  private final String wsdlUrl;

  public WsdlGenerator(Element config, AccessCheck defaultAccess) {
    // The config is detached from the caller's tree and made the root of a new document, so this
    // generator holds it on its own.
    this.serviceConfig = (Element)config.detach();
    DocumentHelper.createDocument(serviceConfig);
    Element wsdlElement = serviceConfig.element("Wsdl");
    // With no Wsdl element, the generator uses the default access, mode NONE and no url.
    if (wsdlElement == null) {
      wsdlAccess = defaultAccess;
      wsdlMode = WsdlMode.NONE;
      wsdlUrl = null;
    } else {
      wsdlAccess = new AccessCheck(wsdlElement, defaultAccess);
      // A missing or unknown mode attribute becomes NONE inside forSpec.
      wsdlMode = WsdlMode.forSpec(wsdlElement.attributeValue("mode"));
      wsdlUrl = wsdlElement.attributeValue("url");
    }
    // Only an external mode needs a url. A missing or blank one, such as url="  ", is rejected at
    // construction.
    if (wsdlMode.isExternal() && (wsdlUrl == null || wsdlUrl.trim().isEmpty())) {
      throw new IllegalArgumentException("wsdl mode is set to EXTERNAL, but no url is provided.");
    }
  }

  @Override
  public void execute(HttpServletRequest request, HttpServletResponse response, List<PathPart> pathParts, HttpLogInfo info)
  throws AccessDeniedException, MethodNotAllowedException, IOException {
    // Access is checked before the HTTP method, so a caller who is refused never reaches the
    // method check.
    Subject subject = wsdlAccess.checkAccess(request, response, info);
    checkHttpMethod(request, response, allowedHttpMethods());
    info.processUrl = wsdlUrl;
    // In mode NONE no WSDL is offered. The request is answered as not found and logged as an
    // unsupported operation.
    if (WsdlMode.NONE == wsdlMode) {
      documentNotFound(response);
      info.cause = RequestFailureCause.OPERATION_UNSUPPORTED;
      HttpLog.requestRoutingUnsuccessful(info);
    } else if (WsdlMode.PROCESS == wsdlMode) {
      // In PROCESS mode, the configured url is used as the reference of the process that produces
      // the response.
      ProcessViaHttpExecutor executor = new ProcessViaHttpExecutor(//
        HttpContent::inputHandler,//
        HttpContent::outputHandler,//
        new ProcessReference(wsdlUrl),//
        wsdlAccess.getRealm(),//
        true);
      executor.executeProcess(request, response, pathParts, info, subject);
    } else if (wsdlMode.isExternal()) {
      HttpLog.requestRoutedSuccessfully(info);
      response.sendRedirect(wsdlUrl);
    } else {
      HttpLog.requestRoutedSuccessfully(info);
      // RPC and DOCUMENT both reach this branch and generate the WSDL from the config.
      makeWsdl(request, response, pathParts);
    }
  }

  public String[] allowedHttpMethods() {
    return wsdlMode.allowedHttpMethods();
  }

  private void makeWsdl(HttpServletRequest request, HttpServletResponse response, List<PathPart> pathParts) throws IOException {
    // Status and content type are set before the transformation writes to the stream. If the
    // transformation fails, the error handler sets status 500. The stream is closed when the block
    // ends.
    try (ServletOutputStream out = response.getOutputStream()) {
      StreamResult result = new StreamResult(out);
      response.setStatus(HttpServletResponse.SC_OK);
      response.setContentType("application/wsdl+xml");
      // The full request URL is passed to the stylesheet as its RequestUri parameter.
      String requestUri = request.getRequestURL().toString();
      makeWsdl(result, requestUri, e -> response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR));
    }
  }

  private void makeWsdl(Result result, String requestUri, Consumer<Exception> onError) {
    // The stylesheet is loaded from the classpath, relative to this class's package. A new Saxon
    // factory and transformer are created on every call. IOException and TransformerException go
    // to onError instead of being thrown.
    try (InputStream mappingStream = getClass().getResourceAsStream("makeWsdl.xsl")) {
      TransformerFactory saxonFactory = new TransformerFactoryImpl();
      Source transformation = new StreamSource(mappingStream);
      Transformer transformer = saxonFactory.newTransformer(transformation);
      Source source = new DocumentSource(serviceConfig);
      transformer.setParameter("RequestUri", requestUri);
      transformer.transform(source, result);
    } catch (IOException | TransformerException e) {
      onError.accept(e);
    }
  }

  /**
   * Entries are skipped in five cases: no name attribute, an unresolvable DOCUMENT name, a key
   * already present (the first one wins), no process attribute, or an Operation constructor that
   * throws IllegalArgumentException.
   */
  public Map<SpacedName, Operation> makeOperationMap(AccessCheck serviceAccess) {
    NamespaceContext namespaces = makeNamespaceContext(serviceConfig.elements("Namespace"));
    List<Element> opElements = serviceConfig.elements("Operation");
    Map<SpacedName, Operation> opMap = new HashMap<>();
    for (Element opElement : opElements) {
      String name = opElement.attributeValue("name");
      if (name == null) {
        SoapService.LOGGER.warn("operation without a name found, operation will be ignored");
        continue;
      }
      final SpacedName opName;
      switch (wsdlMode) {
        case RPC:
        case EXTERNAL:
        case PROCESS:
        case NONE:
          // In these modes, the key comes from the name attribute resolved through the namespace
          // context, for example name="tns:getOrder".
          opName = namespaces.resolveName(name);
          break;
        // In DOCUMENT mode, the key comes from the first child element of Input. Its element
        // attribute is preferred, and its name attribute is the fallback. For example,
        // <Input><Part element="tns:Order"/></Input> gives the key resolved from "tns:Order". If
        // resolveName returns null, the map step yields empty.
        case DOCUMENT: {
          Optional<Element> firstChildElement = Optional.of(opElement)//
            .map(e -> e.element("Input"))//
            .map(DOM4jUtils::firstChildElement);
          Optional<SpacedName> elementName = firstChildElement//
            .map(e -> e.attributeValue("element"))//
            .map(namespaces::resolveName);
          Optional<SpacedName> partName = firstChildElement//
            .map(e -> e.attributeValue("name"))//
            .map(namespaces::resolveName);
          // Stream.of keeps the argument order, so a resolved element name wins over a resolved
          // part name.
          Optional<SpacedName> foundName = //
            Stream.of(elementName, partName)//
              .filter(Optional::isPresent)//
              .map(Optional::get)//
              .findFirst();
          if (foundName.isPresent()) {
            opName = foundName.get();
          } else if (firstChildElement.isPresent()) {
            SoapService.LOGGER.error("operation name could not be resolved in namespace context, operation will be ignored: " + name);
            continue;
          } else {
            // With no Input child, the key is null. A HashMap allows one null key, so a second
            // operation without input is dropped as a duplicate.
            opName = null;
          }
          break;
        }
        default:
          // This is reached only if a mode is added without a case here.
          throw new AssertionError("unhandled wsdlMode encountered: " + wsdlMode);
      }
      // Duplicates are detected through SpacedName.equals, so two operations clash only when both
      // local part and namespace match.
      if (opMap.containsKey(opName)) {
        SoapService.LOGGER.warn("duplicat operation definition found, only first will be used: " + name);
        continue;
      }
      if (opElement.attribute("process") != null) {
        try {
          Operation op = new Operation(opElement, serviceAccess, SoapIoModeFactory.INSTANCE);
          opMap.put(opName, op);
        } catch (IllegalArgumentException e) {
          SoapService.LOGGER.error("operation " + opName + " could not be created. Ignoring entry.", e);
        }
      } else {
        SoapService.LOGGER.warn("operation " + opName + " is missing a process. Ignoring entry.");
      }
    }
    return opMap;
  }

  private static NamespaceContext makeNamespaceContext(List<Element> elements) {
    NamespaceContext context = new NamespaceContext();
    for (Element e : elements) {
      // Missing attributes default to the empty string before trimming. Each Namespace element
      // adds exactly one mapping.
      String prefix = e.attributeValue("prefix", "").trim();
      String namespace = e.attributeValue("namespace", "").trim();
      String schemaLocation = e.attributeValue("schemaLocation", "").trim();
      context.addMapping(prefix, namespace, schemaLocation);
    }
    return context;
  }

  @Override
  public String getHandleTypeId() {
    return TYPE_ID;
  }

  public String getWsdlUrl() {
    return wsdlUrl;
  }

  @Override
  protected void reportConfigurationInto(Element container) {
    Element wsdlElement = container.addElement("Wsdl");
    wsdlElement.addAttribute("mode", wsdlMode.name());
    wsdlAccess.addAttributesTo(wsdlElement);
    if (wsdlUrl != null) {
      wsdlElement.addAttribute("url", wsdlUrl);
    }
    switch (wsdlMode) {
      case RPC:
      case DOCUMENT:
        DocumentResult wsdlResult = new DocumentResult();
        makeWsdl(wsdlResult, "http://targetsystem/targetpath", WsdlGenerator::noop);
        Document doc = wsdlResult.getDocument();
        Optional.ofNullable(doc)//
          .map(Document::getRootElement)//
          .map(Node::detach)//
          .ifPresent(wsdlElement::add);
        break;
      default: // nothing to do.
    }
  }

  /**
   * It is generic so that the method reference fits Consumer<Exception>.
   */
  private static <T> void noop(T t) {
    // intentionally does nothing; used as an error handler that ignores the error
  }

}
