/*
 * Turns raw values into X4Documents. The Object overload dispatches on the runtime type. Streams
 * are read to bytes and passed to the byte overload. Text and dom4j Documents are encoded to bytes
 * under a chosen encoding. Throwables become small XML error documents that are serialized through
 * the Document overload. Each path fills in a default MIME type when none is given and records the
 * encoding of the stored bytes, so X4Document can decode them later.
 */
package de.lanritro.integration.util.x4documents;

import de.lanritro.Copyright;
import de.lanritro.integration.util.StreamUtil;
import de.lanritro.integration.util.XML10Support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXParseException;

/**
 * Creates X4Documents. Defaults when no MIME type is given: "text/plain" for text,
 * "text/xml" for a dom4j Document and "application/octet-stream" for bytes and streams. Text and
 * documents without an encoding are stored as UTF-8 (a Document keeps its declared XML encoding);
 * bytes and streams without an encoding keep none.
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class X4DocumentFactory {

	private static final String UTF_8 = StandardCharsets.UTF_8.name();

	private X4DocumentFactory() {
	}

	/**
	 * Converts the value by its type: an X4Document is returned as it is, byte[], String, dom4j
	 * Document and InputStream go to the matching overload. Any other value, and null, throws
	 * X4DocumentException.
	 */
	public static X4Document createX4Document(Object data, String encoding, String mimeType) {
		// An X4Document is checked first and returned unchanged, so the encoding and mimeType
		// arguments are ignored for it.
		if (data instanceof X4Document) {
			return (X4Document) data;
		} else if (data instanceof byte[]) {
			return createX4Document((byte[]) data, encoding, mimeType);
		} else if (data instanceof String) {
			return createX4Document((String) data, encoding, mimeType);
		} else if (data instanceof Document) {
			return createX4Document((Document) data, encoding, mimeType);
		} else if (data instanceof InputStream) {
			return createX4Document((InputStream) data, encoding, mimeType);
		}
		// Null matches no instanceof test and ends up here.
		throw new X4DocumentException("Cannot create an X4Document from " + (data == null ? "null" : data.getClass().getName()));
	}

	/**
	 * The bytes are taken as they are (not copied) and labelled with the given encoding.
	 */
	public static X4Document createX4Document(byte[] data, String encoding, String mimeType) {
		// The encoding is not checked here and may stay null. An unknown name fails only when a
		// text view is read.
		return new X4Document(data, encoding, mimeType == null ? "application/octet-stream" : mimeType);
	}

	public static X4Document createX4Document(String data, String encoding, String mimeType) {
		// The given name is stored exactly as passed, not in canonical form, e.g. "UTF8" stays
		// "UTF8".
		String enc = encoding == null ? UTF_8 : encoding;
		Charset charset;
		try {
			charset = Charset.forName(enc);
		} catch (IllegalArgumentException e) {
			throw new X4DocumentException("Unsupported encoding: " + enc, e);
		}
		// A null string throws NullPointerException here.
		return new X4Document(data.getBytes(charset), enc, mimeType == null ? "text/plain" : mimeType);
	}

	/**
	 * Serializes the document with the given encoding, else its declared XML encoding, else UTF-8.
	 */
	public static X4Document createX4Document(Document data, String encoding, String mimeType) {
		// E.g. no encoding given and a document declaring ISO-8859-1 gives ISO-8859-1. With
		// neither given, UTF-8 is used.
		String enc = encoding != null ? encoding : data.getXMLEncoding() != null ? data.getXMLEncoding() : UTF_8;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// The format has no indent and no added newlines. The same encoding names the XML
			// declaration and encodes the bytes, so the label stored below matches the content.
			XMLWriter writer = new XMLWriter(out, new OutputFormat(null, false, enc));
			writer.write(data);
			// Flushing moves buffered writer output into out before toByteArray, and without it
			// the bytes could be cut short.
			writer.flush();
		} catch (UnsupportedEncodingException e) {
			throw new X4DocumentException("Unsupported encoding: " + enc, e);
		} catch (IOException e) {
			throw new X4DocumentException("Cannot serialize the document", e);
		}
		return new X4Document(out.toByteArray(), enc, mimeType == null ? "text/xml" : mimeType);
	}

	public static X4Document createX4Document(Document data) {
		return createX4Document(data, null, null);
	}

	/**
	 * Reads the stream to its end; the stream is not closed. A read failure throws
	 * X4DocumentException.
	 */
	public static X4Document createX4Document(InputStream data, String encoding, String mimeType) {
		try {
			// The bytes get the given encoding label unchanged, and the MIME type defaults to
			// application/octet-stream.
			return createX4Document(StreamUtil.readToArray(data), encoding, mimeType);
		} catch (IOException e) {
			throw new X4DocumentException("Cannot read the input stream", e);
		}
	}

	/**
	 * An error document {@code <Error type="exception class">message</Error>} (UTF-8,
	 * application/xml). A SAXParseException adds the attributes line and column.
	 */
	public static X4Document createX4Document(Throwable t) {
		// UTF-8 is passed explicitly, because a fresh document declares no encoding.
		return createX4Document(createErrorDocument(t), UTF_8, "application/xml");
	}

	/**
	 * Like {@link #createX4Document(Throwable)} with the status as attribute status.
	 */
	public static X4Document createX4Document(Throwable t, int status) {
		Document doc = createErrorDocument(t);
		// The attribute is added after the document is built, e.g. status 500 gives Error with
		// status="500" next to type.
		doc.getRootElement().addAttribute("status", Integer.toString(status));
		return createX4Document(doc, UTF_8, "application/xml");
	}

	private static Document createErrorDocument(Throwable t) {
		Document doc = DocumentHelper.createDocument();
		Element error = doc.addElement("Error");
		error.addAttribute("type", t.getClass().getName());
		if (t instanceof SAXParseException) {
			error.addAttribute("line", Integer.toString(((SAXParseException) t).getLineNumber()));
			error.addAttribute("column", Integer.toString(((SAXParseException) t).getColumnNumber()));
		}
		// A null message falls back to toString, which at least names the exception class.
		String message = t.getMessage() == null ? t.toString() : t.getMessage();
		error.setText(XML10Support.filterToValidXmlString(message));
		return doc;
	}
}
