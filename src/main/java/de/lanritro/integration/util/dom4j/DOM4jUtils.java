/*
 * Reads, writes, walks and builds dom4j documents. Every read path asks X4XMLReaderFactory for a
 * new SAXReader per call, so the entity limits set there apply and no reader is shared between
 * threads. The navigation helpers that say so accept a null parent and return an empty list, and
 * the add helpers leave out null values rather than writing an empty element.
 */
package de.lanritro.integration.util.dom4j;

import de.lanritro.Copyright;
import de.lanritro.integration.util.X4XMLReaderFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * dom4j helpers. Documents are read with the parsers of {@link X4XMLReaderFactory}.
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class DOM4jUtils {

	private static final String LOAD_EXTERNAL_DTD = "http://apache.org/xml/features/nonvalidating/load-external-dtd";

	private DOM4jUtils() {
	}

	/**
	 * Parses the stream; the stream is not closed.
	 */
	public static Document readDocument(InputStream in) throws DocumentException {
		return readDocument(new InputSource(in));
	}

	public static Document readDocument(InputSource in) throws DocumentException {
		// createSAXReader throws IllegalStateException when no parser can be made, so this fails
		// unchecked in that case, besides DocumentException for bad input.
		return X4XMLReaderFactory.createSAXReader().read(in);
	}

	/**
	 * Writes the document as UTF-8 without pretty printing. The stream is flushed, not closed.
	 */
	public static void writeDocument(OutputStream out, Document document) throws IOException {
		// OutputFormat(null, false, "UTF-8") means no indent and no added newlines, so the text is
		// written as it stands in the tree.
		XMLWriter writer = new XMLWriter(out, new OutputFormat(null, false, "UTF-8"));
		writer.write(document);
		// flush pushes the writer's buffered output into out; without it the tail could stay in
		// the writer.
		writer.flush();
	}

	public static Document parseText(String text) throws DocumentException {
		return X4XMLReaderFactory.createSAXReader().read(new StringReader(text));
	}

	/**
	 * Parses without DTD validation and without loading an external DTD, also when an entity
	 * resolver is configured.
	 */
	public static Document parseTextNoValidation(String text) throws DocumentException {
		SAXReader reader = X4XMLReaderFactory.createSAXReader();
		reader.setValidation(false);
		try {
			// Set after createSAXReader, so it turns off DTD loading that a configured entity
			// resolver leaves on; a parser that does not know the feature makes this a
			// DocumentException.
			reader.setFeature(LOAD_EXTERNAL_DTD, false);
		} catch (SAXException e) {
			throw new DocumentException(e.getMessage(), e);
		}
		return reader.read(new StringReader(text));
	}

	/**
	 * The child elements; an empty list for a null parent.
	 */
	public static List<Element> elements(Element parent) {
		return parent == null ? Collections.<Element> emptyList() : parent.elements();
	}

	/**
	 * The child elements with the given name; an empty list for a null parent.
	 */
	public static List<Element> elements(Element parent, String name) {
		return parent == null ? Collections.<Element> emptyList() : parent.elements(name);
	}

	/**
	 * Follows the names downwards from the start element: {"headers", "header"} gives every header
	 * element of every headers child. Missing steps give an empty list.
	 */
	public static List<Element> elementsPath(Element start, String[] path) {
		// Each step replaces the current list with the named children of all its elements, in
		// order per parent; with an empty path the result is the unmodifiable one-element list
		// holding start.
		List<Element> current = Collections.singletonList(start);
		for (String name : path) {
			List<Element> next = new ArrayList<>();
			for (Element element : current) {
				next.addAll(elements(element, name));
			}
			current = next;
		}
		return current;
	}

	public static List<Node> selectNodes(Node node, String xpath) {
		return node.selectNodes(xpath);
	}

	/**
	 * The first child element, or null.
	 */
	public static Element firstChildElement(Element parent) {
		// A null parent throws NullPointerException here, unlike elements(Element).
		List<Element> children = parent.elements();
		return children.isEmpty() ? null : children.get(0);
	}

	/**
	 * All child nodes (text, elements, comments, ...) in document order.
	 */
	public static List<Node> nodes(Element parent) {
		return parent.content();
	}

	/**
	 * The text of the named child, or null if there is no such child.
	 */
	public static String getText(Element parent, String childName) {
		return parent.elementText(childName);
	}

	/**
	 * The text of the element, "" for a null element.
	 */
	public static String getSafeText(Element element) {
		return element == null ? "" : element.getText();
	}

	public static Document createDocumentWithRootElement(String name) {
		Document document = DocumentHelper.createDocument();
		document.addElement(name);
		return document;
	}

	/**
	 * Adds a child holding String.valueOf(value); nothing is added for null.
	 */
	public static void addTextElement(Element parent, String name, Object value) {
		if (value != null) {
			// String.valueOf writes numbers, enums and other objects through their toString.
			parent.addElement(name).setText(String.valueOf(value));
		}
	}

	public static void addBooleanElement(Element parent, String name, boolean value) {
		parent.addElement(name).setText(Boolean.toString(value));
	}

	public static void addIntegerElement(Element parent, String name, int value) {
		parent.addElement(name).setText(Integer.toString(value));
	}

	/**
	 * Adds a child with the formatted date; nothing is added for null.
	 */
	public static void addDateElement(Element parent, String name, Date value, DateFormat format) {
		if (value != null) {
			parent.addElement(name).setText(format.format(value));
		}
	}

	/**
	 * Adds the attribute; nothing is added for null.
	 */
	public static void addTextAtttribute(Element element, String name, String value) {
		if (value != null) {
			element.addAttribute(name, value);
		}
	}
}
