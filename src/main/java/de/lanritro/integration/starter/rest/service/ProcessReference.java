/*
 * Names a process to run, given either as a user and process name or as a single process URL, both
 * handled by BaseProcessReference, and runs it through the iXserv singleton.
 */
package de.lanritro.integration.starter.rest.service;

import de.lanritro.Copyright;
import de.lanritro.integration.server.api.Result;
import de.lanritro.integration.server.iXserv;
import de.lanritro.integration.server.license.model.InvalidLicenseException;
import de.lanritro.integration.starter.BaseProcessReference;
import de.lanritro.integration.starter.rest.logging.http.HttpLogInfo;
import de.lanritro.integration.util.x4documents.X4Document;

import java.rmi.RemoteException;
import java.util.Map;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class ProcessReference extends BaseProcessReference {

	public ProcessReference(String x4user, String x4process) {
		super(x4user, x4process);
	}

	public ProcessReference(String processUrl) {
		super(processUrl);
	}

	public Result executeProcess(X4Document input, HttpLogInfo info) throws RemoteException, InvalidLicenseException {
		// Shortcut that runs with no context initialisation parameters.
		return executeProcess(input, info, null);
	}

	/**
	 * info.pid stays the HTTP log's own request id; iXserv gives the process its own pid.
	 * ctxInitParams may be null.
	 */
	public Result executeProcess(X4Document input, HttpLogInfo info, Map<String, Object> ctxInitParams)
			throws RemoteException, InvalidLicenseException {
		// Uses the x4user and x4process fields inherited from the base class and passes null as
		// the last argument.
		return iXserv.INSTANCE.executeWorkflow(x4user, x4process, ctxInitParams, input, null);
	}

}
