/*
 * Records incoming SAX content events as a list of closures and replays them in arrival order to
 * any handler through toSAX, any number of times. Each ContentHandler callback appends one Event
 * that captures its arguments. Attribute lists and character ranges are copied on arrival because
 * a SAX parser may reuse those objects once the callback returns. The locator is dropped, so
 * handlers fed by toSAX get no setDocumentLocator call. Recording and replay share the events list
 * without any locking.
 */
package de.lanritro.integration.util.sax;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Records the SAX events it receives, so they can be replayed to other handlers with
 * {@link #toSAX(ContentHandler)} as often as needed. Attributes and characters are copied.
 */
public class SaxBuffer implements ContentHandler {

	/** One recorded event. */
	private interface Event {
		void send(ContentHandler handler) throws SAXException;
	}

	/**
	 * Grows with every recorded event and is never cleared, so each replay sends everything
	 * recorded so far.
	 */
	private final List<Event> events = new ArrayList<>();

	/**
	 * Sends the recorded events, in order, to the handler.
	 */
	public void toSAX(ContentHandler handler) throws SAXException {
		// Replay stops at the first event whose handler throws, and the later events are not sent.
		for (Event event : events) {
			event.send(handler);
		}
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		// a locator is only valid while parsing, so it is not recorded
	}

	@Override
	public void startDocument() {
		events.add(ContentHandler::startDocument);
	}

	@Override
	public void endDocument() {
		events.add(ContentHandler::endDocument);
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) {
		events.add(h -> h.startPrefixMapping(prefix, uri));
	}

	@Override
	public void endPrefixMapping(String prefix) {
		events.add(h -> h.endPrefixMapping(prefix));
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		// Kept as a copy because the parser's Attributes object is only valid during this
		// callback.
		Attributes copy = new AttributesImpl(atts);
		events.add(h -> h.startElement(uri, localName, qName, copy));
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		events.add(h -> h.endElement(uri, localName, qName));
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Only the slice from start of the given length is kept, e.g. start 5 and length 3 give a
		// 3-char array that is replayed with offset 0.
		char[] copy = new char[length];
		System.arraycopy(ch, start, copy, 0, length);
		events.add(h -> h.characters(copy, 0, length));
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) {
		char[] copy = new char[length];
		System.arraycopy(ch, start, copy, 0, length);
		events.add(h -> h.ignorableWhitespace(copy, 0, length));
	}

	@Override
	public void processingInstruction(String target, String data) {
		events.add(h -> h.processingInstruction(target, data));
	}

	@Override
	public void skippedEntity(String name) {
		events.add(h -> h.skippedEntity(name));
	}
}
