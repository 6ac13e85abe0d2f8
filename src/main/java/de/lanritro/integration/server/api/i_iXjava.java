package de.lanritro.integration.server.api;

import de.lanritro.Copyright;
import de.lanritro.integration.server.license.model.InvalidLicenseException;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.UUID;

/**
 * Starts processes on the server.
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public interface i_iXjava {
	/**
	 * Starts the process workflowName of user userID in the background and returns its process id
	 * at once.
	 */
	UUID startWorkflow(String userID, String workflowName, Map<String, Object> ctxInitParams, Object data)
			throws RemoteException, InvalidLicenseException;

	/**
	 * Runs the process workflowName of user userID and returns its result when it has finished.
	 */
	Result executeWorkflow(String userID, String workflowName, Map<String, Object> ctxInitParams, Object data)
			throws RemoteException, InvalidLicenseException;
}
