/*
 * STAND-IN for SAP JCo 3 (SAP's Java Connector, not served by a package registry): only the members this project calls.
 * Supplies the properties of RFC servers.
 */
package com.sap.conn.jco.ext;

import java.util.Properties;

public interface ServerDataProvider {

	String JCO_PROGID = "jco.server.progid";
	String JCO_REP_DEST = "jco.server.repository_destination";

	Properties getServerProperties(String serverName);

	void setServerDataEventListener(ServerDataEventListener eventListener);

	boolean supportsEvents();
}
