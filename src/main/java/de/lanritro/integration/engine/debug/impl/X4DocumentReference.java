/*
 * Plain mutable bean that describes one cached document by id, byte size, mime type and encoding,
 * without holding the document's data.
 */
package de.lanritro.integration.engine.debug.impl;

import de.lanritro.Copyright;

import java.util.UUID;

/**
 * Reference to a document kept by the DocumentCache: its id, size, mime type and encoding.
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class X4DocumentReference {

	/**
	 * Null until set, like the other reference fields, while the size defaults to 0.
	 */
	private UUID documentId;
	/**
	 * -1 for a document without a byte array.
	 */
	private long documentSizeInBytes;
	private String mimeType;
	private String encoding;

	public UUID getDocumentId() {
		return documentId;
	}

	public void setDocumentId(UUID documentId) {
		this.documentId = documentId;
	}

	public long getDocumentSizeInBytes() {
		return documentSizeInBytes;
	}

	public void setDocumentSizeInBytes(long documentSizeInBytes) {
		this.documentSizeInBytes = documentSizeInBytes;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
}
