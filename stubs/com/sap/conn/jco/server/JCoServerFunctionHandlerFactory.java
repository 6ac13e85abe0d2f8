/*
 * STAND-IN for SAP JCo 3 (SAP's Java Connector, not served by a package registry): only the members this project calls.
 */
package com.sap.conn.jco.server;

public interface JCoServerFunctionHandlerFactory {

	/** The handler for the function, or null if the server does not offer it. */
	JCoServerFunctionHandler getCallHandler(JCoServerContext serverCtx, String functionName);

	void sessionClosed(JCoServerContext serverCtx, String message, boolean error);
}
