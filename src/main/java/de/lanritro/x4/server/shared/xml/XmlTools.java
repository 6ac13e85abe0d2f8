/*
 * Thin layer over the JAXP parser, XPath and DOM Load and Save APIs. readFrom builds a
 * namespace-aware Document with external loading turned off. selectNodes and selectOneElement run
 * XPath 1.0 on any node. asBytes serializes a document back in the encoding it came with. Checked
 * exceptions become XmlParseException for reading and writing and IllegalArgumentException for a
 * bad expression. The class keeps no state; every call creates its own factory, XPath or
 * serializer.
 */
package de.lanritro.x4.server.shared.xml;

import de.lanritro.x4.server.shared.exception.xml.XmlParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSException;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.SAXException;

/**
 * Reads, queries and writes W3C DOM documents. Parsing loads no external DTDs or entities.
 */
public class XmlTools {

  /**
   * Namespace aware; CDATA sections and processing instructions are kept. The stream is not
   * closed.
   */
  public Document readFrom(InputStream inputStream) {
    try {
      // A new factory on every call, because JAXP factories are not meant to be shared between
      // threads.
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      // Secure processing makes the parser apply the JAXP processing limits, such as caps on
      // entity expansion.
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      // These two features stop general and parameter entities that point outside the document
      // from being fetched.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // A DOCTYPE with a system id is not fetched either. This feature name belongs to the Apache
      // parser, and a parser that lacks it makes setFeature throw ParserConfigurationException,
      // which surfaces as XmlParseException.
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      // Entity references stay in the tree as EntityReference nodes instead of being replaced by
      // their text.
      factory.setExpandEntityReferences(false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      return builder.parse(inputStream);
    } catch (ParserConfigurationException | SAXException | IOException e) {
      throw new XmlParseException("Could not parse XML: " + e.getMessage(), e);
    }
  }

  /**
   * The nodes the XPath 1.0 expression selects below the given node.
   */
  public NodeList selectNodes(String xpath, Node node) {
    try {
      // A fresh XPath on every call, since XPath objects are not safe to share between threads;
      // NODESET returns the selected nodes in document order.
      return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, node, XPathConstants.NODESET);
    } catch (XPathExpressionException e) {
      throw new IllegalArgumentException("Invalid XPath \"" + xpath + "\": " + e.getMessage(), e);
    }
  }

  /**
   * The first selected node if it is an element.
   */
  public Optional<Element> selectOneElement(String xpath, Node node) {
    NodeList nodes = selectNodes(xpath, node);
    // Only the first node is looked at: if it is an attribute or a text node, the result is empty
    // even when later nodes are elements.
    if (nodes.getLength() > 0 && nodes.item(0) instanceof Element) {
      return Optional.of((Element) nodes.item(0));
    }
    return Optional.empty();
  }

  /**
   * Serialized in the encoding the document was read with (its XML declaration), else UTF-8. CDATA
   * sections, processing instructions and the document type stay.
   */
  public byte[] asBytes(Document document) {
    // Preference order: the encoding in the XML declaration, then the one the parser detected,
    // then UTF-8. A document read with encoding="ISO-8859-1" is written back in ISO-8859-1, and a
    // document built in memory in UTF-8.
    String encoding = document.getXmlEncoding() != null ? document.getXmlEncoding()
      : document.getInputEncoding() != null ? document.getInputEncoding() : "UTF-8";
    try {
      // The Load and Save feature of the document's own DOM implementation supplies both the
      // serializer and its output object.
      DOMImplementationLS implementation = (DOMImplementationLS) document.getImplementation().getFeature("LS", "3.0");
      LSSerializer serializer = implementation.createLSSerializer();
      LSOutput output = implementation.createLSOutput();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      output.setEncoding(encoding);
      output.setByteStream(out);
      // By default the serializer writes an XML declaration, which names the encoding set on the
      // output.
      serializer.write(document, output);
      return out.toByteArray();
    } catch (LSException e) {
      throw new XmlParseException("Could not write XML: " + e.getMessage(), e);
    }
  }
}
