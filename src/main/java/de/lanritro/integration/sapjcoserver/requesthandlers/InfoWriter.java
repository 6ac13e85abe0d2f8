/*
 * Handles incoming RFC function calls and IDocs by writing their XML form to the debug log, and
 * nothing else; it sends nothing back and ignores export handling, settings, IDoc lists and
 * transaction IDs. Both function entry points share one private routine, which dumps the import,
 * export and table parameter lists in turn.
 */
package de.lanritro.integration.sapjcoserver.requesthandlers;

import com.sap.mw.idoc.IDoc;
import com.sap.mw.jco.JCO;

import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.sapjcoserver.IRequestHandler;
import de.lanritro.integration.server.api.i_iXjava;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfoWriter implements IRequestHandler{
	
	private static final Logger LOGGER = LoggerFactory.getLogger(InfoWriter.class);

	@Override
	public void handleInputSync(JCO.Function func) throws Exception {
		handleInput(func);
	}

	@Override
	public void handleInputAsync(JCO.Function func) throws Exception {
		handleInput(func);

	}

	/**
	 * Each parameter list may be null when the function defines none, and a placeholder message is
	 * logged instead so that the absence still shows. Exceptions from the XML conversion are
	 * passed to LogHelper and swallowed, so a logging failure does not fail the call.
	 */
	private void handleInput(JCO.Function func) throws Exception {
		LOGGER.debug("InfoWriter -> handle function: " + func.getName());
		
		JCO.ParameterList input = func.getImportParameterList();
		JCO.ParameterList export = func.getExportParameterList();
		JCO.ParameterList tables = func.getTableParameterList();
		
		try {
			if (input != null)
				LOGGER.debug(input.toXML());
			else
				LOGGER.debug("Empty input parameter");

			if (export != null)
				LOGGER.debug(export.toXML());
			else
				LOGGER.debug("Empty export parameter");

			if (tables != null)
				LOGGER.debug(tables.toXML());
			else
				LOGGER.debug("Empty tables parameter");

		} catch (Exception e) {
			LogHelper.generalError(e);	
		}
	}

	@Override
	public void handleExport(JCO.Function funcd) throws Exception {
		//do nothing
	}

	@Override
	public void init(i_iXjava ixserv, Map<Object, Object> settings) {

	}

	@Override
	public void handleIDocASync(IDoc.Document idoc, boolean raw) throws Exception {
		// The whole IDoc is turned into XML on every call, even when debug logging is off, because
		// the string is built before the logger checks its level.
		LOGGER.debug("InfoWriter -> Incomming IDoc:\n" + idoc.toXML());
	}

	@Override
	public void handleIDocsASync(IDoc.DocumentList documentList, boolean raw) throws Exception {
		// nothing
	}

	@Override
	public void handleIDocSync(IDoc.Document idoc, boolean raw) throws Exception {
		LOGGER.debug("InfoWriter -> Incomming IDoc:\n" + idoc.toXML());
	}

	@Override
	public void handleIDocsSync(IDoc.DocumentList documentList, boolean raw) throws Exception {
		// nothing
	}

	@Override
	public void setTID(String tid) {
		
	}
}
