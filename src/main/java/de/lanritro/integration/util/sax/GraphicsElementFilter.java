/*
 * Filters SAX events by nesting depth: startElement starts dropping at a Graphics element, every
 * event inside is swallowed while dropDepth is above 0, and the matching end event brings it back
 * to 0. Example: <a><Graphics><b/></Graphics><c/></a> passes only a and c; the counter lives in
 * the instance, so each parse needs a filter at depth 0.
 */
package de.lanritro.integration.util.sax;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Drops the layout part of a process file before the engine caches it: every element with the
 * local name "Graphics" and all its content. The engine reads only the actions, transitions and
 * attributes of the process, so the drawing information would only use memory.
 */
public class GraphicsElementFilter extends ContentHandlerDecoratorBase {

	private static final String GRAPHICS = "Graphics";

	/** Nesting depth inside a dropped element; 0 while events pass. */
	private int dropDepth;

	/**
	 * startPrefixMapping and endPrefixMapping are not overridden, so namespace declarations on a
	 * dropped element still reach the wrapped handler.
	 */
	public GraphicsElementFilter(ContentHandler contentHandler) {
		super(contentHandler);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		// Only the local name is compared, so a Graphics element in any namespace is dropped; a
		// nested one only adds depth.
		if (dropDepth > 0 || GRAPHICS.equals(localName)) {
			dropDepth++;
		} else {
			super.startElement(uri, localName, qName, atts);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (dropDepth > 0) {
			dropDepth--;
		} else {
			super.endElement(uri, localName, qName);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (dropDepth == 0) {
			super.characters(ch, start, length);
		}
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		if (dropDepth == 0) {
			super.ignorableWhitespace(ch, start, length);
		}
	}

	@Override
	public void processingInstruction(String target, String data) throws SAXException {
		if (dropDepth == 0) {
			super.processingInstruction(target, data);
		}
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
		if (dropDepth == 0) {
			super.skippedEntity(name);
		}
	}
}
