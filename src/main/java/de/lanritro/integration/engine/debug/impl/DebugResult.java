/*
 * Immutable pair of an int status and an X4Document. DebugCtxUtil keeps one as its last subprocess
 * result and hands it out once.
 */
package de.lanritro.integration.engine.debug.impl;

import de.lanritro.integration.util.x4documents.X4Document;

import java.io.Serializable;

public class DebugResult implements Serializable {
	private static final long serialVersionUID = 6469561056912653744L;

	private final int status;
	private final X4Document document;

	public DebugResult(int status, X4Document document) {
		this.status = status;
		this.document = document;
	}

	public int getStatus() {
		return status;
	}

	public X4Document getDocument() {
		return document;
	}

}
