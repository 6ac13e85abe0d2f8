/*
 * Turns a SAX stream of requests into a SAX stream of results. Each request element is read into a
 * RequestImpl, and its argument and map children fill it in. When the request's end tag arrives, a
 * Generator runs the request and writes its results to the downstream ContentHandler. Plain
 * arguments collect their text in a buffer, while arguments with a class attribute hand all nested
 * events to a Deserializator until the argument closes. The downstream handler must be set before
 * parsing starts, by the constructor or by setContentHandler, because startDocument writes to it
 * at once.
 */
package de.lanritro.integration.adapter.wsadapter.input;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.wsadapter.output.Generator;
import de.lanritro.integration.adapter.wsadapter.request.Request;
import de.lanritro.integration.adapter.wsadapter.request.RequestImpl;
import de.lanritro.integration.util.XML10Support;
import de.lanritro.integration.util.sax.deserializationfw.Deserializator;
import de.lanritro.integration.util.sax.deserializationfw.DeserializatorFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * InputHandler.
 *
 *
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class InputHandler implements ContentHandler {
	
	/**
	 * The default constructor.
	 *
	 */
	public InputHandler() {
		// no-op
	}

	/**
	 * Creates a handler writing its output to the given ContentHandler.
	 *
	 */
	public InputHandler(ContentHandler ch) {
		gen = new Generator(ch);
		chandler = ch;
	}
	
	/** Sets the ContentHandler.
	 * 
	 * @param ch The ContentHandler
	 */
	public void setContentHandler(ContentHandler ch) {
		// Replaces both the generator and the handler, so the request results and the surrounding
		// results element go to the same place.
		gen = new Generator(ch);
		chandler = ch;
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#setDocumentLocator(org.xml.sax.Locator)
	 */
	public void setDocumentLocator(Locator locator) {
		// empty implementation
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startDocument()
	 */
	public void startDocument() throws SAXException {
		// Opens the single results root, which endDocument closes; the Generator nests each
		// request's output inside it.
		chandler.startDocument();
		chandler.startElement("","results","results",new AttributesImpl());
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endDocument()
	 */
	public void endDocument() throws SAXException {
		chandler.endElement("","results","results");
		chandler.endDocument();
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startPrefixMapping(java.lang.String, java.lang.String)
	 */
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
		// empty implementation
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endPrefixMapping(java.lang.String)
	 */
	public void endPrefixMapping(String prefix) throws SAXException {
		// empty implementation
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// While an argument is being deserialized, every nested start tag belongs to the
		// Deserializator, even one whose name matches a keyword below.
		if( indeserialization ) {
			/* Pass through to deserializator */
			deser.startElement(namespaceURI, localName, qName, atts);
			return;
		}
		// Elements are compared by local name only, ignoring namespace and case; the requests
		// wrapper itself carries nothing.
		if( localName.equalsIgnoreCase(Constants.REQUESTS)  ) {														
			return;
		}
		if( localName.equalsIgnoreCase(Constants.REQUEST) ) {
			// A new request replaces the previous one. setWSDL and setOperationName throw
			// NullPointerException if the wsdl or operationName attribute is missing, while the
			// other attributes may be absent.
			req = new RequestImpl(atts.getValue(Constants.ID));
			req.setOperationName(atts.getValue(Constants.OPERATION));
			req.setWSDL(atts.getValue(Constants.WSDL));
			req.setLogin(atts.getValue(Constants.LOGIN));
			req.setPwd(atts.getValue(Constants.PWD));
			req.setEscapeChar(atts.getValue(Constants.ESCCHAR));
			return;
		}
		if( localName.equalsIgnoreCase(Constants.ARGUMENT) ) {
			/* Start buffering argument value. */
			buffering = true;
			/* Create the deserializator objects. */
			if( atts.getValue(Constants.CLASS) != null ) {
				String className = atts.getValue(Constants.CLASS);
				try {
					// Only an argument with a class attribute is deserialized. Its own start tag
					// is not passed on, only its children, and the collection attribute may be
					// null.
					deser = DeserializatorFactory.create(className, atts.getValue(Constants.COLLECTION));
					indeserialization = true;
				} catch( Exception ex ) {
					/* Cannot create Deserializator object. Just wrap this exception. */
					throw new SAXException(ex);
				}
			}
			return;
		}
		// Registers a type mapping on the current request, so map elements must come inside a
		// request element; an unknown class name becomes a SAXException.
		if( localName.equalsIgnoreCase(Constants.MAP) ) {
			/* Call req.setTypeMapping() */
			String ns = atts.getValue(Constants.NS);
			String name = atts.getValue(Constants.NAME);
			String className = atts.getValue(Constants.CLASS);
			String collectionType = atts.getValue(Constants.COLLECTION);
			try {
				req.setTypeMapping(ns, name, className, collectionType);
			} catch( ClassNotFoundException clnfex) {
				throw new SAXException(clnfex);
			}
			
		}
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		// Checked first, so the argument's own end tag ends deserialization here instead of being
		// forwarded to the Deserializator.
		if( localName.equalsIgnoreCase(Constants.ARGUMENT) ) {
			/* Append the value to the request */
			if( indeserialization ) {
				req.addArgument(deser.getObject());
			} else {
				// The buffer joins text from several characters calls; for example, if 4 and 2
				// arrive separately for an argument of 42, they are added as the one string 42.
				// Without a current request the value is dropped.
				if( req != null) req.addArgument(buff.toString());
			}			
			/* Reset the buffer. */
			buff.delete(0, buff.length());
			// Clearing both flags ends this argument, so text between elements is ignored again
			// until the next argument starts.
			buffering = false;
			indeserialization = false;
			return;
		}
		if( localName.equalsIgnoreCase(Constants.REQUEST) ) {
			// The request runs when its end tag arrives, so all its arguments and mappings must
			// appear before it closes.
			gen.generate(req);
		}
		// Forwards the end tags of the argument's nested elements to the Deserializator.
		if( indeserialization ) {
			deser.endElement(namespaceURI, localName, qName);
		}
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 */
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if( indeserialization ) {
			// Characters go through XML10Support.filterToValidXmlChars before the Deserializator
			// sees them.
			deser.characters(XML10Support.filterToValidXmlChars(ch), start, length);
			return;
		}
		// Text outside an argument, such as whitespace between elements, is dropped.
		if( buffering ) buff.append(ch, start, length);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#ignorableWhitespace(char[], int, int)
	 */
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
		// empty implementation
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#processingInstruction(java.lang.String, java.lang.String)
	 */
	public void processingInstruction(String target, String data)
			throws SAXException {
		// empty implementation
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#skippedEntity(java.lang.String)
	 */
	public void skippedEntity(String name) throws SAXException {
		// empty implementation
	}
	
	/** The Buffer. */
	private final StringBuffer buff = new StringBuffer();
	
	/** The request. */
	private Request req;
	
	/** Are we buffering? */
	private boolean buffering=false;
	/** The deserializator */
	private Deserializator deser = null;
	/** Are we deserializing? */
	private boolean indeserialization = false;
	/** The generator */
	private Generator gen = null;
	/**
	 * Downstream handler that receives the results document; it stays null after the default
	 * constructor until setContentHandler is called.
	 */
	private ContentHandler chandler;
}
