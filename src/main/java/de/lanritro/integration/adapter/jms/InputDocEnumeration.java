/*
 * Enumerates, in document order, the elements matching //messages/message in a dom4j document by
 * wrapping an iterator over nodes selected once in the constructor, casting each node to Element.
 */
package de.lanritro.integration.adapter.jms;

import java.util.Enumeration;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * enumeration of "//messages/message" in input document
 * 
 * 
 */
public class InputDocEnumeration implements Enumeration<Element> {

	private Iterator<Node> it = null;

	public InputDocEnumeration(Document doc) {
		it = doc.selectNodes("//messages/message").iterator();
	}

	@Override
	public boolean hasMoreElements() {
		return it.hasNext();
	}

	@Override
	public Element nextElement() {
		return (Element) it.next();
	}

}
