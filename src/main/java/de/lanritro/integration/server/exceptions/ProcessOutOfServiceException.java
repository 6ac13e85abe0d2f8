/*
 * A checked exception naming the process URL, which callers must catch or declare when a process
 * is out of service.
 */
package de.lanritro.integration.server.exceptions;

import de.lanritro.Copyright;

/**
 * The process is set out of service.
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class ProcessOutOfServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public ProcessOutOfServiceException(String processURL) {
		super("Process is out of service: " + processURL);
	}
}
