/*
 * Locates the payload of a SOAP request at one of three depths and wraps a workflow result back
 * into a SOAP envelope at the same depth. Each constant delegates to the next outer one in both
 * directions: CONTENT goes through BODY, and BODY goes through ENVELOPE. Envelope and Body are
 * matched by local name and the SOAP envelope namespace, so the prefix the caller uses does not
 * matter.
 */
package de.lanritro.integration.starter.wsstarter2;

import de.lanritro.Copyright;
import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public enum IOModel {
  /**
   * The payload is the first entry of DOM4jUtils.elements on Body, and later siblings are ignored;
   * null comes back when Body is missing or yields no entries.
   */
  CONTENT {
    @Override
    public Element getElement(final Document message) {
      final Element body = BODY.getElement(message);
      if (body == null) {
        return null;
      }
      final List<Element> children = DOM4jUtils.elements(body);
      if (children.size() == 0) {
        return null;
      }
      return children.get(0);
    }

    @Override
    public Document createResponse(final Element content) {
      // Example: content <r/> becomes Body>r here, then Envelope>Body>r in BODY, then the document
      // root in ENVELOPE.
      final Element env = DocumentFactory.getInstance().createElement(new QName("Body",
          NAMESPACE));
      env.add(content);
      return BODY.createResponse(env);
    }
  },

  BODY {
    @Override
    public Element getElement(final Document message) {
      final Element root = ENVELOPE.getElement(message);
      if (root == null) {
        return null;
      }
      return root.element(new QName("Body", NAMESPACE));
    }

    @Override
    public Document createResponse(final Element content) {
      final Element env = DocumentFactory.getInstance().createElement(new QName("Envelope",
          NAMESPACE));
      env.add(content);
      return ENVELOPE.createResponse(env);
    }
  },

  ENVELOPE {
    @Override
    public Element getElement(final Document message) {
      final Element root = message.getRootElement();

      if ("Envelope".equals(root.getName()) && NAMESPACE.getURI().equals(root.getNamespaceURI())) {
        return root;
      } else {
        return null;
      }
    }

    @Override
    public Document createResponse(final Element content) {
      final Document ret = DocumentFactory.getInstance().createDocument();
      ret.add(content);
      return ret;
    }
  };

  public abstract Element getElement(Document message);

  public abstract Document createResponse(Element content);

  private static final Namespace NAMESPACE = new Namespace("SOAP",
      "http://schemas.xmlsoap.org/soap/envelope/");
}
