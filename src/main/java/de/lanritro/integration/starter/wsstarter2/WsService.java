/*
 * Builds one web service from a repository XML document. The constructor reads the document,
 * collects its Operation entries keyed by name and renders a WSDL through an XSL stylesheet, then
 * derives the JMX object name. The servlet looks services up by urlPart and dispatches requests
 * through the operations map. It also counts calls and checks the in-service flag, which JMX
 * clients can read, reset or toggle once registerMBean has been called.
 */
package de.lanritro.integration.starter.wsstarter2;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.map.TransformerFactory;
import de.lanritro.integration.server.Keywords;
import de.lanritro.integration.util.config.X4ConfigFactory;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.x4.server.project.repository.ServerConfiguration;
import de.lanritro.x4.server.project.repository.internal.beans.RepositoryRelativeFilePath;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.DocumentSource;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
class WsService implements WsServiceMBean {
  private final RepositoryRelativeFilePath document;

  private String urlPart;

  private String name;

  private byte[] wsdl;

  /**
   * Volatile so that a switch made on one thread is seen by the request threads that check it.
   */
  private volatile boolean inService = true;

  private ObjectName oname;

  private final AtomicLong counter = new AtomicLong(0);

  /**
   * Keyed by the name attribute; a duplicate name keeps the last Operation read, and a missing
   * name is stored under the null key.
   */
  Map<String, Operation> operations = new HashMap<>();

  public WsService(final RepositoryRelativeFilePath xstoreDocumentName)
      throws IOException, DocumentException {
    document = xstoreDocumentName;
    // init must run first because the object name below is built from the name and urlPart it
    // sets.
    init();
    try {
      oname = new ObjectName(
          "de.lanritro." + Keywords.INSTANCENAME + ".WS2Starter:name=" + name + ",urlPart=" + urlPart);
    } catch (final MalformedObjectNameException e) {
      // Name or urlPart can contain characters not allowed in an unquoted ObjectName value, such
      // as a comma; then the identity string is used instead, and if that also fails, oname stays
      // null.
      try {
        oname = new ObjectName("de.lanritro." + Keywords.INSTANCENAME + ".WS2Starter:id=" + toString());
      } catch (final MalformedObjectNameException e1) {
        // ignore
      }
    }
  }

  private void init() throws IOException, DocumentException {
    final Document doc;
    try (InputStream is = ServerConfiguration.INSTANCE.read(document)) {
      doc = DOM4jUtils.readDocument(is);
    }
    final Element root = doc.getRootElement();
    urlPart = root.attributeValue("urlpart");
    name = root.attributeValue("name");
    operations.clear();
    final List<Element> ops = root.elements("Operation");
    for (final Element element : ops) {
      final Operation op = new Operation();
      op.name = element.attributeValue("name");
      final Element x4 = element.element("X4");
      if (x4 != null) {
        op.x4User = x4.attributeValue("user");
        op.x4Process = x4.attributeValue("process");
      }
      // CONTENT is the default. A type attribute picks another constant case-insensitively, e.g.
      // type="body" gives BODY, while an unknown value throws IllegalArgumentException out of the
      // constructor.
      op.io = IOModel.CONTENT;
      final Element io = element.element("IOModel");
      if (io != null) {
        final String ioModel = io.attributeValue("type");
        if (ioModel != null) {
          op.io = IOModel.valueOf(ioModel.toUpperCase());
        }
      }
      operations.put(op.name, op);
    }
    createWSDL(doc);
  }

  public void writeWSDL(final OutputStream out) throws IOException {
    // wsdl stays null when no service URL is configured or rendering failed, so a GET request for
    // the WSDL then ends in this IOException.
    if (wsdl == null) {
      throw new IOException("No WSDL available for service " + name);
    }
    out.write(wsdl);
  }

  private void createWSDL(final Document doc) {
    try {
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();
      final InputStream inputStream = Thread.currentThread().getContextClassLoader()
          .getResourceAsStream("de/lanritro/integration/starter/wsstarter2/createWSDL.xsl");
      final StreamSource streamSource = new StreamSource(inputStream);
      final Transformer xslt = TransformerFactory.createTransformer(streamSource);
      final String serviceUrl = X4ConfigFactory.get().getValue("x4.wsstarter2.serviceUrl");
      // Without x4.wsstarter2.serviceUrl, no WSDL is rendered at all.
      if (serviceUrl != null) {
        // Example: a base of "srv" or "srv/" gives the same prefix, "srv/" + instance name +
        // "/httpstarter/WS2".
        final String addSlash = serviceUrl.endsWith("/") ? serviceUrl : serviceUrl + "/";
        xslt.setParameter("SOAP_SERVER_PREFIX", addSlash + Keywords.INSTANCENAME + "/httpstarter/WS2");
        xslt.transform(new DocumentSource(doc), new StreamResult(baos));
        baos.close();
        wsdl = baos.toByteArray();
      }
    } catch (final Exception e) {
      WsStarterServlet.LOGGER.error("Failed to prepare WSDL for service " + name, e);
    }
  }

  @Override
  public String getUrlPart() {
    return urlPart;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public long getCounter() {
    return counter.get();
  }

  /**
   * The servlet calls this once per dispatched POST, before the workflow runs, so failing calls
   * are counted too.
   */
  void incrementCounter() {
    counter.incrementAndGet();
  }

  @Override
  public void resetCounter() {
    counter.set(0);
  }

  @Override
  public boolean isInService() {
    return inService;
  }

  @Override
  public void setInService(final boolean inService) {
    this.inService = inService;
  }

  /**
   * Registers under the oname set in the constructor; the servlet adds the service to its map only
   * after this succeeds.
   */
  public void registerMBean()
      throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException {
    final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    mbs.registerMBean(this, oname);
  }

  public void unregisterMBean() throws InstanceNotFoundException, MBeanRegistrationException {
    final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    mbs.unregisterMBean(oname);
  }
}
