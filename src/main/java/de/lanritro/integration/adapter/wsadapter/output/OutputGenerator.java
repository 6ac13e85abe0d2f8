/*
 * Implements XMLReader with no behaviour. The constructor ignores its request container and
 * handler, and every setter discards its value. getFeature returns false and every other getter
 * returns null. Both parse methods call a private parse that does nothing, so no SAX events are
 * ever produced.
 */
package de.lanritro.integration.adapter.wsadapter.output;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.wsadapter.request.RequestContainer;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * OutputGenerator.
 *
 *
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class OutputGenerator implements XMLReader {

	/**
	 * Creates the generator; the arguments are not used.
	 *
	 */
	public OutputGenerator(RequestContainer requests, ContentHandler chandler) {
		
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.XMLReader#getFeature(java.lang.String)
	 */
	public boolean getFeature(String name) throws SAXNotRecognizedException,
			SAXNotSupportedException {
		
		// Reports every feature as off, whatever its name, and never throws the declared
		// exceptions.
		return false;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.XMLReader#setFeature(java.lang.String, boolean)
	 */
	public void setFeature(String name, boolean value)
			throws SAXNotRecognizedException, SAXNotSupportedException {
		

	}

	/* (non-Javadoc)
	 * @see org.xml.sax.XMLReader#getProperty(java.lang.String)
	 */
	public Object getProperty(String name) throws SAXNotRecognizedException,
			SAXNotSupportedException {
		
		// No property is stored, so this returns null for every name, including names passed to
		// setProperty earlier.
		return null;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.XMLReader#setProperty(java.lang.String, java.lang.Object)
	 */
	public void setProperty(String name, Object value)
			throws SAXNotRecognizedException, SAXNotSupportedException {
		

	}

	/* (non-Javadoc)
	 * @see org.xml.sax.XMLReader#setEntityResolver(org.xml.sax.EntityResolver)
	 */
	public void setEntityResolver(EntityResolver resolver) {
		

	}

	/* (non-Javadoc)
	 * @see org.xml.sax.XMLReader#getEntityResolver()
	 */
	public EntityResolver getEntityResolver() {
		
		// Resolvers, DTD handlers and error handlers are never kept, so this getter and the
		// matching ones below return null.
		return null;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.XMLReader#setDTDHandler(org.xml.sax.DTDHandler)
	 */
	public void setDTDHandler(DTDHandler handler) {
		

	}

	/* (non-Javadoc)
	 * @see org.xml.sax.XMLReader#getDTDHandler()
	 */
	public DTDHandler getDTDHandler() {
		
		return null;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.XMLReader#setContentHandler(org.xml.sax.ContentHandler)
	 */
	public void setContentHandler(ContentHandler handler) {
		

	}

	/* (non-Javadoc)
	 * @see org.xml.sax.XMLReader#getContentHandler()
	 */
	public ContentHandler getContentHandler() {
		
		// Returns null even after setContentHandler, because the given handler is not kept.
		return null;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.XMLReader#setErrorHandler(org.xml.sax.ErrorHandler)
	 */
	public void setErrorHandler(ErrorHandler handler) {
		

	}

	/* (non-Javadoc)
	 * @see org.xml.sax.XMLReader#getErrorHandler()
	 */
	public ErrorHandler getErrorHandler() {
		
		return null;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.XMLReader#parse(org.xml.sax.InputSource)
	 */
	public void parse(InputSource input)  {
		// The input source is ignored; both parse overloads end in the same private method.
		parse();
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.XMLReader#parse(java.lang.String)
	 */
	public void parse(String systemId) {
		parse();
	}
	
	/**
	 * Reads no input and emits no events, not even startDocument, so a caller sees an empty
	 * stream.
	 */
	private void parse() {
	}
}
