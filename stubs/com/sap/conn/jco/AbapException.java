/*
 * STAND-IN for SAP JCo 3 (SAP's Java Connector, not served by a package registry): only the members this project calls.
 * An ABAP exception a server function answers the SAP caller with.
 */
package com.sap.conn.jco;

public class AbapException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String key;

	public AbapException(String key, String message) {
		super(message);
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
