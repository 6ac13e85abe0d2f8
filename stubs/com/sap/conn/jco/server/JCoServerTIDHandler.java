/*
 * STAND-IN for SAP JCo 3 (SAP's Java Connector, not served by a package registry): only the members this project calls.
 * Transaction management of tRFC calls.
 */
package com.sap.conn.jco.server;

public interface JCoServerTIDHandler {

	/** Whether the transaction is to be executed (false: it was executed already). */
	boolean checkTID(JCoServerContext serverCtx, String tid);

	void confirmTID(JCoServerContext serverCtx, String tid);

	void commit(JCoServerContext serverCtx, String tid);

	void rollback(JCoServerContext serverCtx, String tid);
}
