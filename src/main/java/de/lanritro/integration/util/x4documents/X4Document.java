/*
 * Holds the content bytes with an encoding label and a changeable MIME type. Each getter derives
 * its view from the stored bytes on demand. Text views decode with the encoding, or with UTF-8
 * when it is null, and the XML view hands the encoding to the parser. Bytes and encoding are fixed
 * after construction, and only the MIME type can change. An unknown encoding name surfaces as
 * X4DocumentException only when a text view is requested.
 */
package de.lanritro.integration.util.x4documents;

import de.lanritro.Copyright;
import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.xml.sax.InputSource;

/**
 * The document passed between the actions of a process: the content as bytes together with the
 * character encoding of those bytes (null when unknown or binary) and a MIME type. Instances are
 * made by {@link X4DocumentFactory}.
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class X4Document implements Serializable {

	private static final long serialVersionUID = 4052322367913384190L;

	/**
	 * The array is shared with callers, not copied. getAsByteArray returns it directly and the
	 * byte factory stores the caller's array, so a change to it changes the document.
	 */
	private final byte[] content;

	private final String encoding;

	private String mimeType;

	protected X4Document(byte[] content, String encoding, String mimeType) {
		this.content = content;
		this.encoding = encoding;
		this.mimeType = mimeType;
	}

	/**
	 * The content as it is stored, in {@link #getEncoding()}.
	 */
	public byte[] getAsByteArray() {
		return content;
	}

	/**
	 * The content as text re-encoded to the given encoding. Content without an encoding is read as
	 * UTF-8.
	 */
	public byte[] getAsByteArray(String targetEncoding) {
		// The bytes are decoded, then encoded again. Characters the target charset cannot
		// represent become its replacement bytes, e.g. a Euro sign asked for as ISO-8859-1.
		return getAsString().getBytes(charset(targetEncoding));
	}

	/**
	 * The content decoded with its encoding; content without an encoding is read as UTF-8.
	 */
	public String getAsString() {
		return new String(content, encoding == null ? StandardCharsets.UTF_8 : charset(encoding));
	}

	/**
	 * Parses the content as XML. Every call gives a new Document. A known encoding is handed to
	 * the parser, otherwise the parser detects it from the content.
	 */
	public Document getAsDocument() throws DocumentException {
		InputSource source = new InputSource(getAsInputStream());
		// A known encoding set on the InputSource tells the parser how to read the bytes, whatever
		// the XML declaration says.
		if (encoding != null) {
			source.setEncoding(encoding);
		}
		return DOM4jUtils.readDocument(source);
	}

	public InputStream getAsInputStream() {
		// Each call gives a new stream over the same array, so reading one stream does not move
		// another.
		return new ByteArrayInputStream(content);
	}

	/**
	 * The encoding of the bytes, or null when it is not known (binary content).
	 */
	public String getEncoding() {
		return encoding;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	private static Charset charset(String name) {
		try {
			return Charset.forName(name);
		} catch (IllegalArgumentException e) {
			// Charset.forName reports null, illegal and unknown names as IllegalArgumentException
			// subclasses. They are rethrown here unchecked with the name in the message.
			throw new X4DocumentException("Unsupported encoding: " + name, e);
		}
	}

}
