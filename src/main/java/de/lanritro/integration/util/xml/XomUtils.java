package de.lanritro.integration.util.xml;

import de.lanritro.Copyright;
import de.lanritro.integration.util.X4XMLReaderFactory;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.ParsingException;
import nu.xom.Serializer;

import org.xml.sax.SAXException;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class XomUtils  {
	/**
	 * Reads an x4 document and tries to interpret it as XML.
	 * 
	 * @param in the in
	 * @return the document
	 * @throws ParsingException Exception thrown
	 * @throws IOException Exception thrown
	 */
	public static Document readDocument(final X4Document in) throws ParsingException, IOException {
		// The stream opened from the X4 document is closed here once parsing ends.
		try(InputStream is = in.getAsInputStream()) {
			return readDocument(is);
		}

	}
	
	/**
	 * Read document.
	 *
	 * @param in the in
	 * @return the document
	 * @throws ParsingException the parsing exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static Document readDocument(final InputStream in) throws ParsingException, IOException {
		// Does not close the caller's stream. A SAXException from creating the reader is rethrown
		// as ParsingException.
		try {
			Builder documentParser = new Builder(X4XMLReaderFactory.createXMLReader());
			return documentParser.build(in);
		} catch (SAXException e) {
			throw new ParsingException("Problems while parsing the XML", e);
		} 
	}
	

	/**
	 * Write document to a x4 document
	 *
	 * @param doc the doc
	 * @return the document
	 */
	public static X4Document writeAsX4Document (final Document doc){
		// The encoding and media type passed on must match the UTF-8 used by writeDocument.
		try(ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			writeDocument(doc, baos);
			return X4DocumentFactory.createX4Document(baos.toByteArray(), "UTF-8", "text/xml");
		} catch(IOException e) {
			throw new AssertionError("ByteArrayOutputStream does not throw IOExceptions", e);
		}
	}
	
	
	/**
	 * Write document to a stream.
	 *
	 * @param doc the doc
	 * @param os the os
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static void writeDocument(final Document doc, final OutputStream os) throws IOException {
		// Flushes but never closes os; the caller owns the stream.
		try {
			Serializer writer = new Serializer(os, "UTF-8");
			writer.write(doc);
			writer.flush();
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError("UTF-8 has to be supported by all java vm", e); //$NON-NLS-1$
		}
	}
}
