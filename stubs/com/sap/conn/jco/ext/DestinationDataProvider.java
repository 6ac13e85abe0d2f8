/*
 * STAND-IN for SAP JCo 3 (SAP's Java Connector, not served by a package registry): only the members this project calls.
 * Supplies the connection properties of client destinations.
 */
package com.sap.conn.jco.ext;

import java.util.Properties;

public interface DestinationDataProvider {

	String JCO_ASHOST = "jco.client.ashost";
	String JCO_SYSNR = "jco.client.sysnr";
	String JCO_MSHOST = "jco.client.mshost";
	String JCO_R3NAME = "jco.client.r3name";
	String JCO_GROUP = "jco.client.group";
	String JCO_CLIENT = "jco.client.client";
	String JCO_USER = "jco.client.user";
	String JCO_PASSWD = "jco.client.passwd";
	String JCO_LANG = "jco.client.lang";
	String JCO_POOL_CAPACITY = "jco.destination.pool_capacity";
	String JCO_PEAK_LIMIT = "jco.destination.peak_limit";

	Properties getDestinationProperties(String destinationName);

	void setDestinationDataEventListener(DestinationDataEventListener eventListener);

	boolean supportsEvents();
}
