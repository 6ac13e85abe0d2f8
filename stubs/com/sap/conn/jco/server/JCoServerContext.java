/*
 * STAND-IN for SAP JCo 3 (SAP's Java Connector, not served by a package registry): only the members this project calls.
 * The context of one call handed to a server.
 */
package com.sap.conn.jco.server;

public class JCoServerContext {

	private final String tid;

	JCoServerContext(JCoServer server, String tid) {
		this.tid = tid;
	}

	/** The transaction id of a tRFC call, null for a synchronous call. */
	public String getTID() {
		return tid;
	}
}
