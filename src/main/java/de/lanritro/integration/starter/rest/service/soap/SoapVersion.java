/*
 * Describes the SOAP 1.1 and SOAP 1.2 envelope formats. Each constant fills the shared protected
 * fields in its instance initializer with its namespace, content type and element QNames. Each
 * constant also overrides the two abstract hooks that write a fault's code and message in that
 * version's layout. The addFault methods create the Fault element and then call the hooks, code
 * first and then message. The static byNamespace map is filled once all constants exist, which
 * lets of(Element) choose the version from an envelope's namespace URI.
 */
package de.lanritro.integration.starter.rest.service.soap;

import de.lanritro.Copyright;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public enum SoapVersion {

  /**
   * The initializer block runs while the constant is constructed, and it is the only place these
   * non-final fields are assigned. The namespace prefix is the constant's name, so here it is
   * "SOAP11".
   */
  SOAP11() {
    {
      namespaceUrl = "http://schemas.xmlsoap.org/soap/envelope/";
      namespace = new org.dom4j.Namespace(name(), namespaceUrl);
      contentType = "text/xml";

      qnameOfEnvelope = new QName("Envelope", namespace);
      qnameOfHeader = new QName("Header", namespace);
      qnameOfBody = new QName("Body", namespace);
      qnameOfFault = new QName("Fault", namespace);
      // In SOAP 1.1, the detail, faultcode and faultstring children are unqualified, so these
      // QNames carry no namespace.
      qnameOfFaultDetail = new QName("detail");
      qnameOfFaultCode = new QName("faultcode");
      qnameOfFaultString = new QName("faultstring");
      qnameOfFaultCodeClient = new QName("Client", namespace);
      qnameOfFaultCodeServer = new QName("Server", namespace);
    }

    @Override
    protected void addFaultCode(Element faultElement, QName code) {
      // The code is written as qualified text, for example "SOAP11:Client". Its namespace is
      // declared on the element so the prefix in that text resolves. A null code leaves an empty
      // faultcode element.
      Element codeElement = faultElement.addElement(qnameOfFaultCode);
      if (code != null) {
        codeElement.addNamespace(code.getNamespacePrefix(), code.getNamespaceURI());
        codeElement.addText(code.getQualifiedName());
      }
    }

    @Override
    protected void addFaultMessage(Element faultElement, String message) {
      Element messageElement = faultElement.addElement(qnameOfFaultString);
      if (message != null) {
        messageElement.addText(message);
      }
    }
  },

  SOAP12() {
    // These QNames are used only by this constant, for the Value and Text children that SOAP 1.2
    // nests inside Code and Reason.
    private QName qnameOfFaultStringText;
    private QName qnameOfFaultCodeValue;
    {
      namespaceUrl = "http://www.w3.org/2003/05/soap-envelope";
      namespace = new org.dom4j.Namespace(name(), namespaceUrl);
      contentType = "application/soap+xml";

      qnameOfEnvelope = new QName("Envelope", namespace);
      qnameOfHeader = new QName("Header", namespace);
      qnameOfBody = new QName("Body", namespace);
      qnameOfFault = new QName("Fault", namespace);
      qnameOfFaultDetail = new QName("Detail", namespace);
      qnameOfFaultCode = new QName("Code", namespace);
      qnameOfFaultCodeValue = new QName("Value", namespace);
      qnameOfFaultString = new QName("Reason", namespace);
      qnameOfFaultStringText = new QName("Text", namespace);
      qnameOfFaultCodeClient = new QName("Sender", namespace);
      qnameOfFaultCodeServer = new QName("Receiver", namespace);
    }

    @Override
    protected void addFaultCode(Element faultElement, QName code) {
      Element codeElement = faultElement.addElement(qnameOfFaultCode);
      // SOAP 1.2 puts the code text one level deeper, in Code/Value, rather than directly in the
      // code element.
      Element valueElement = codeElement.addElement(qnameOfFaultCodeValue);
      if (code != null) {
        valueElement.addNamespace(code.getNamespacePrefix(), code.getNamespaceURI());
        valueElement.addText(code.getQualifiedName());
      }
    }

    @Override
    protected void addFaultMessage(Element faultElement, String message) {
      Element messageElement = faultElement.addElement(qnameOfFaultString);
      Element textEllement = messageElement.addElement(qnameOfFaultStringText);
      // The Text element always gets xml:lang="en", even when the message is null and the element
      // stays empty.
      textEllement.addAttribute(QName.get("xml:lang"), "en");
      if (message != null) {
        textEllement.addText(message);
      }
    }

  },
  ;

  protected String namespaceUrl;
  protected org.dom4j.Namespace namespace;

  protected QName qnameOfEnvelope;
  protected QName qnameOfHeader;
  protected QName qnameOfBody;
  protected QName qnameOfFault;
  protected QName qnameOfFaultDetail;
  protected QName qnameOfFaultCode;
  protected QName qnameOfFaultString;
  protected QName qnameOfFaultCodeClient;
  protected QName qnameOfFaultCodeServer;
  protected String contentType;

  /**
   * The map is keyed by namespace URI. The static block runs after both constants have been
   * constructed, so each namespaceUrl is already set when it is read here.
   */
  private final static Map<String, SoapVersion> byNamespace;
  static {
    byNamespace = new HashMap<String, SoapVersion>();
    for (SoapVersion v : SoapVersion.values()) {
      byNamespace.put(v.namespaceUrl, v);
    }
  }

  public String getNamespaceUrl() {
    return namespaceUrl;
  }

  public org.dom4j.Namespace getNamespace() {
    return namespace;
  }

  public QName getQNameOfEnvelope() {
    return qnameOfEnvelope;
  }

  public QName getQNameOfHeader() {
    return qnameOfHeader;
  }

  public QName getQNameOfBody() {
    return qnameOfBody;
  }

  public void addFaultElement(Element body, QName code, String message) {
    Element faultElement = body.addElement(qnameOfFault);
    addFaultCode(faultElement, code);
    addFaultMessage(faultElement, message);
  }

  /**
   * The detail element is moved, not copied. It is detached from its old parent and renamed to
   * this version's detail QName, so the caller may pass an element with any name. It is appended
   * after the code and message.
   */
  public void addFaultElementWithOptionalDetail(Element body, QName code, String message, Element detail) {
    Element faultElement = body.addElement(qnameOfFault);
    addFaultCode(faultElement, code);
    addFaultMessage(faultElement, message);
    if (detail != null) {
      detail.detach();
      detail.setQName(qnameOfFaultDetail);
      faultElement.add(detail);
    }
  }

  protected abstract void addFaultCode(Element faultElement, QName code);

  protected abstract void addFaultMessage(Element faultElement, String message);

  public QName getQNameOfFault() {
    return qnameOfFault;
  }

  public Element makeFaultDetailElement() {
    return DocumentHelper.createElement(qnameOfFaultDetail);
  }

  /**
   * Only the namespace URI is compared, so any prefix matches as long as the URI is this
   * version's.
   */
  public boolean isOfVersion(Element e) {
    return namespaceUrl.equals(e.getNamespaceURI());
  }

  public boolean isOfVersion(Attribute a) {
    return namespaceUrl.equals(a.getNamespaceURI());
  }

  /**
   * The client code is Client in SOAP 1.1 and Sender in SOAP 1.2. The server code is Server or
   * Receiver respectively.
   */
  public SoapFaultException makeClientFaultException(String message) {
    return new SoapFaultException(this, qnameOfFaultCodeClient, message);
  }

  public SoapFaultException makeServerFaultException(String message) {
    return new SoapFaultException(this, qnameOfFaultCodeServer, message);
  }

  public static SoapVersion of(Element e) {
    String namespace = e.getNamespaceURI();
    return byNamespace.get(namespace);
  }

  public String getContentType() {
    return contentType;
  }

}
