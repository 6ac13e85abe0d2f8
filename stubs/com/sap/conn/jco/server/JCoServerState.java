/*
 * STAND-IN for SAP JCo 3 (SAP's Java Connector, not served by a package registry): only the members this project calls.
 */
package com.sap.conn.jco.server;

public enum JCoServerState {
	STARTED, ALIVE, STOPPING, STOPPED, DEAD
}
