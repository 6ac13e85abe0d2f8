/*
 * Builds a ProcessInfo from the attributes of an XML document's root element using StAX. Each
 * public overload creates a stream reader from the shared factory and passes it to the private
 * parse. That method advances to the first start element, requires it to be Workflow, reads its
 * instance and in_service attributes, and closes the reader. Attributes that are absent keep the
 * ProcessInfo defaults: in service, with a limit of 0.
 */
package de.lanritro.integration.server.tables;

import de.lanritro.integration.util.X4XMLReaderFactory;

import java.io.InputStream;
import java.io.Reader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;

public class ProcessInfoParser {

	private static final XMLInputFactory FACTORY = X4XMLReaderFactory.createXMLInputFactory();

	private ProcessInfoParser() {
	}

	/**
	 * Skips the prolog, comments and text; if the document holds no element, the reader stops at
	 * END_DOCUMENT and the require call in parseAttributes throws.
	 */
	private static void nextTag(XMLStreamReader reader) throws XMLStreamException {
		while (reader.hasNext()) {
			if (reader.next() == XMLStreamConstants.START_ELEMENT) {
				break;
			}
		}
	}

	public static ProcessInfo parse(InputStream is) throws XMLStreamException {
		return parse(FACTORY.createXMLStreamReader(is));
	}

	public static ProcessInfo parse(Reader r) throws XMLStreamException {
		return parse(FACTORY.createXMLStreamReader(r));
	}

	public static ProcessInfo parse(Source source) throws XMLStreamException {
		return parse(FACTORY.createXMLStreamReader(source));
	}

	private static ProcessInfo parse(XMLStreamReader reader) throws XMLStreamException {
		nextTag(reader);
		ProcessInfo info = parseAttributes(reader);
		reader.close();
		return info;
	}

	private static ProcessInfo parseAttributes(XMLStreamReader parser) throws XMLStreamException {
		// A null namespace accepts the element in any namespace; a root element with any other
		// name throws XMLStreamException.
		parser.require(XMLStreamConstants.START_ELEMENT, null, "Workflow");
		ProcessInfo p = new ProcessInfo();

		for (int i = 0; i < parser.getAttributeCount(); i++) {
			String name = parser.getAttributeLocalName(i);
			if (name.equals("instance")) {
				// A non-numeric instance value throws NumberFormatException, which is unchecked
				// and not an XMLStreamException, so it reaches the caller as is.
				p.setInstances(Integer.parseInt(parser.getAttributeValue(i)));
			}
			if (name.equals("in_service")) {
				// The value is true only for "true" in any letter case; any other text, such as
				// "yes", gives false.
				p.setInService(new Boolean(parser.getAttributeValue(i)));
			}
		}

		return p;
	}

}
