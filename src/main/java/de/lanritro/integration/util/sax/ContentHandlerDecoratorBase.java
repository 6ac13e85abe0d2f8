/*
 * Base for SAX filters that sit between a parser and another ContentHandler: each method forwards
 * the same event with the same arguments, so a subclass overrides only the events it changes and
 * calls super, or leaves it out, to decide what the wrapped handler sees.
 */
package de.lanritro.integration.util.sax;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Passes every SAX event on to the wrapped handler. Subclasses override the events they change.
 */
public class ContentHandlerDecoratorBase implements ContentHandler {

	/**
	 * Set once in the constructor; subclasses reach it through getContentHandler to call the
	 * wrapped handler directly, bypassing their own overrides.
	 */
	private final ContentHandler contentHandler;

	public ContentHandlerDecoratorBase(ContentHandler contentHandler) {
		this.contentHandler = contentHandler;
	}

	protected ContentHandler getContentHandler() {
		return contentHandler;
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		// The locator is passed on unchanged, so the wrapped handler reports positions in the
		// original document even when a subclass drops events.
		contentHandler.setDocumentLocator(locator);
	}

	@Override
	public void startDocument() throws SAXException {
		contentHandler.startDocument();
	}

	@Override
	public void endDocument() throws SAXException {
		contentHandler.endDocument();
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		contentHandler.startPrefixMapping(prefix, uri);
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
		contentHandler.endPrefixMapping(prefix);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		contentHandler.startElement(uri, localName, qName, atts);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		contentHandler.endElement(uri, localName, qName);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		contentHandler.characters(ch, start, length);
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		contentHandler.ignorableWhitespace(ch, start, length);
	}

	@Override
	public void processingInstruction(String target, String data) throws SAXException {
		contentHandler.processingInstruction(target, data);
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
		contentHandler.skippedEntity(name);
	}
}
