/*
 * Ends the handler chain by handing each document to the configured X4 workflow under the
 * configured user.
 */
package de.lanritro.integration.starter.nagios;

import de.lanritro.integration.server.api.i_iXjava;
import de.lanritro.integration.server.iXserv;
import de.lanritro.integration.server.license.model.InvalidLicenseException;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.IOException;
import java.util.Properties;

import org.dom4j.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class X4ProcessHandler implements XmlDocumentHandler {

	final static Logger LOGGER =  LoggerFactory.getLogger(X4ProcessHandler.class);

	
	/**
	 * All instances share one static engine reference, while each connection's handler carries its
	 * own user and workflow.
	 */
	private static final i_iXjava x4 = iXserv.INSTANCE;
	
	private final String userID;
	
	private final String workflowName;

	public X4ProcessHandler(Properties properties) {
		// The Server's configuration check requires both keys to be non-empty.
		this.userID = properties.getProperty("x4user");
		this.workflowName = properties.getProperty("x4process_path");
	}

	@Override
	public void handleXmlDocument(Document document){
		
		try {
			x4.executeWorkflow(this.userID, this.workflowName, null, X4DocumentFactory.createX4Document(document));
		} catch (IOException | InvalidLicenseException e) {
			// The failure is logged and this document is dropped; later documents are still
			// processed.
			LOGGER.error(e.getMessage(), e);
		}
	}

}
