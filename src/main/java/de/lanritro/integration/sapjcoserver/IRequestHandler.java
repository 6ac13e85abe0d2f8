/*
 * The contract between a listener and the code behind one method definition. init runs once; then
 * each delivery gets setTID followed by one handle method. For a waiting call, handleInputSync is
 * followed by handleExport on the same instance, which is why each server needs its own instance.
 */
package de.lanritro.integration.sapjcoserver;

import com.sap.mw.idoc.IDoc;
import com.sap.mw.jco.JCO;

import de.lanritro.integration.server.api.i_iXjava;

import java.util.Map;

/**
 * Handles the calls and IDocs of one method of the method definitions. One instance serves one
 * server: it is created by the RequestHandlerRepository and initialised once with init.
 */
public interface IRequestHandler {

	/**
	 * @param ixserv
	 *            the server that runs the processes
	 * @param settings
	 *            the server properties together with the properties of the method definition
	 */
	void init(i_iXjava ixserv, Map<Object, Object> settings);

	/** The transaction id of the call or IDocs handled next ("" for a call without one). */
	void setTID(String tid);

	/** Handles a call whose caller waits for the result; handleExport follows. */
	void handleInputSync(JCO.Function func) throws Exception;

	/** Handles a call without waiting for a result. */
	void handleInputAsync(JCO.Function func) throws Exception;

	/** Writes the result of the last handleInputSync into the export and table parameters. */
	void handleExport(JCO.Function func) throws Exception;

	void handleIDocSync(IDoc.Document idoc, boolean raw) throws Exception;

	void handleIDocASync(IDoc.Document idoc, boolean raw) throws Exception;

	/**
	 * The list variants receive the whole DocumentList of one delivery at once.
	 */
	void handleIDocsSync(IDoc.DocumentList documentList, boolean raw) throws Exception;

	void handleIDocsASync(IDoc.DocumentList documentList, boolean raw) throws Exception;
}
