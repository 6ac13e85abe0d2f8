/*
 * A mutable, serializable carrier of a process outcome. Callers such as JCo3Server read it and
 * treat a negative getNumStatus as a failure.
 */
package de.lanritro.integration.server.api;

import de.lanritro.Copyright;
import de.lanritro.integration.util.x4documents.X4Document;

import java.io.Serializable;
import java.util.UUID;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;

/**
 * The outcome of a process run: the result document, the status and the process id. The status is
 * either a number or the engine status document, whose last To/Status element holds the status
 * the process ended with; getNumStatus gives that number.
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class Result implements Serializable {
	private static final long serialVersionUID = 1L;

	private X4Document result;
	private String status;
	private int numStatus;
	private UUID pid;

	public X4Document getResult() {
		return result;
	}

	/**
	 * Returns the same field as getResult.
	 */
	public X4Document getResultAsX4Document() {
		return result;
	}

	public void setResult(X4Document result) {
		this.result = result;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Sets the status and the numeric status read from it. A status that is null or holds no
	 * number gives -1.
	 */
	public void setStatus(String status) {
		this.status = status;
		this.numStatus = toNumStatus(status);
	}

	public int getNumStatus() {
		return numStatus;
	}

	/**
	 * Sets only the number and leaves the status text as it was, so whichever setter ran last
	 * decides getNumStatus.
	 */
	public void setNumStatus(int numStatus) {
		this.numStatus = numStatus;
	}

	public UUID getPid() {
		return pid;
	}

	public void setPid(UUID pid) {
		this.pid = pid;
	}

	/**
	 * Examples: " 42 " gives 42, and "abc" gives -1. A document with two To/Status elements
	 * holding 1 and -3 gives -3, because the XPath picks the last one in document order. A real
	 * status of -1 cannot be told apart from an unreadable one.
	 */
	private static int toNumStatus(String status) {
		if (status == null) {
			return -1;
		}
		String text = status.trim();
		try {
			if (text.startsWith("<")) {
				Node node = DocumentHelper.parseText(text).selectSingleNode("(//To/Status)[last()]");
				if (node == null) {
					return -1;
				}
				text = node.getText().trim();
			}
			return Integer.parseInt(text);
		} catch (DocumentException | NumberFormatException e) {
			return -1;
		}
	}
}
