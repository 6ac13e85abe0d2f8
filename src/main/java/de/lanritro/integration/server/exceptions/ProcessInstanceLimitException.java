/*
 * A checked exception, so callers must handle the limit case. The message names the process URL
 * that reached its limit.
 */
package de.lanritro.integration.server.exceptions;

import de.lanritro.Copyright;

/**
 * Another instance of the process would exceed its instance limit.
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class ProcessInstanceLimitException extends Exception {
	private static final long serialVersionUID = 1L;

	public ProcessInstanceLimitException(String processURL) {
		super("Instance limit reached for process " + processURL);
	}
}
