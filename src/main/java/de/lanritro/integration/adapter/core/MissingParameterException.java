/*
 * Subtype of AdapterException that passes a reason code and message unchanged to its parent
 * constructor.
 */
package de.lanritro.integration.adapter.core;

public class MissingParameterException extends AdapterException {

	private static final long serialVersionUID = 653755928756094799L;

	public MissingParameterException(int reasonCode, String msg) {
		super(reasonCode, msg);
	}
}
