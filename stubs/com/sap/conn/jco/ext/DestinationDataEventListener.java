/*
 * STAND-IN for SAP JCo 3 (SAP's Java Connector, not served by a package registry): only the members this project calls.
 */
package com.sap.conn.jco.ext;

public interface DestinationDataEventListener {

	void updated(String destinationName);

	void deleted(String destinationName);
}
