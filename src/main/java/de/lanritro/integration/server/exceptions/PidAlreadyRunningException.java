/*
 * Unchecked, so it can be thrown from methods that do not declare it; the message carries the
 * process UUID.
 */
package de.lanritro.integration.server.exceptions;

import de.lanritro.Copyright;

import java.util.UUID;

/**
 * A process instance with this id is already registered as running.
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class PidAlreadyRunningException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public PidAlreadyRunningException(UUID pid) {
		super("A process with the id " + pid + " is already running.");
	}
}
