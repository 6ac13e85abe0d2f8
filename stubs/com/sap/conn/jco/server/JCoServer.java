/*
 * STAND-IN for SAP JCo 3 (SAP's Java Connector, not served by a package registry): only the members this project calls.
 * An RFC server. It does not connect to an SAP gateway: start() makes it ALIVE at once, stop()
 * makes it STOPPED, and calls are handed to it locally with dispatch (stand-in only).
 */
package com.sap.conn.jco.server;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;

import java.util.Properties;

public class JCoServer {

	private final Properties properties;
	private volatile JCoServerState state = JCoServerState.STOPPED;
	private JCoServerFunctionHandlerFactory callHandlerFactory;
	private JCoServerTIDHandler tidHandler;

	JCoServer(Properties properties) {
		this.properties = properties;
	}

	Properties properties() {
		return properties;
	}

	public String getProgramID() {
		return properties.getProperty("jco.server.progid");
	}

	public JCoServerState getState() {
		return state;
	}

	public void setCallHandlerFactory(JCoServerFunctionHandlerFactory callHandlerFactory) {
		this.callHandlerFactory = callHandlerFactory;
	}

	public void setTIDHandler(JCoServerTIDHandler tidHandler) {
		this.tidHandler = tidHandler;
	}

	/**
	 * State changes reach no listener here, while JCo 3 reports them to registered
	 * JCoServerStateChangedListeners.
	 */
	public void start() {
		state = JCoServerState.ALIVE;
	}

	public void stop() {
		state = JCoServerState.STOPPED;
	}

	/**
	 * Stand-in only: hands a call to the server the way the SAP gateway drives it. With a tid the
	 * TID handler checks it first (a refused tid was executed already and is skipped), then
	 * commits and confirms it, or rolls it back when the handler fails.
	 *
	 * @throws JCoException if the server is not alive or does not offer the function
	 * @throws AbapException as thrown by the function handler
	 */
	public void dispatch(JCoFunction function, String tid) throws JCoException, AbapException {
		if (state != JCoServerState.ALIVE) {
			throw new JCoException("Server " + getProgramID() + " is not alive");
		}
		JCoServerContext context = new JCoServerContext(this, tid);
		JCoServerFunctionHandler handler = callHandlerFactory == null ? null : callHandlerFactory.getCallHandler(context, function.getName());
		if (handler == null) {
			throw new JCoException("Function " + function.getName() + " not found on server " + getProgramID());
		}
		if (tid != null && tidHandler != null && !tidHandler.checkTID(context, tid)) {
			return;
		}
		try {
			handler.handleRequest(context, function);
		} catch (AbapException | RuntimeException e) {
			if (tid != null && tidHandler != null) {
				tidHandler.rollback(context, tid);
			}
			throw e;
		}
		if (tid != null && tidHandler != null) {
			tidHandler.commit(context, tid);
			tidHandler.confirmTID(context, tid);
		}
	}
}
