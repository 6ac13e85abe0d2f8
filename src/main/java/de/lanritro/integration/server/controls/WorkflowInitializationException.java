/*
 * Unchecked exception that carries only a message, so it can be thrown without a throws clause.
 */
package de.lanritro.integration.server.controls;

import de.lanritro.Copyright;

@Copyright("Copyright by Example Vendor. All rights reserved.")
public class WorkflowInitializationException extends RuntimeException {

	private static final long serialVersionUID = 5560476705397756694L;

	public WorkflowInitializationException(final String msg) {
		super(msg);
	}

}
