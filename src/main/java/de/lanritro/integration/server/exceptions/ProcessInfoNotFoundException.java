/*
 * Extends RemoteException, so methods that declare RemoteException, as RMI-style interfaces do,
 * can throw it. The message carries the process URL.
 */
package de.lanritro.integration.server.exceptions;

import de.lanritro.Copyright;

import java.rmi.RemoteException;

/**
 * The process table holds no process with this URL (user/path).
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class ProcessInfoNotFoundException extends RemoteException {
	private static final long serialVersionUID = 1L;

	public ProcessInfoNotFoundException(String processURL) {
		super("Process not found: " + processURL);
	}
}
