/*
 * Checked exception for a missing parameter; the constructor's parameter name becomes the
 * exception message.
 */
package de.lanritro.integration.adapter.exceptions;

import de.lanritro.Copyright;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class MissingParameterException extends Exception{
	
	private static final long serialVersionUID = -3855319310401342015L;

	public MissingParameterException(String parameterName) {
		super(parameterName);
	}

}
