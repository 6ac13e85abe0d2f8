// Stand-in for pt.ipb.agentapi.MessageException of the IPB SNMP agent API (no package registry serves it).
package pt.ipb.agentapi;

/** Refuses one request variable; the engine answers it as "no such object" (or an error on SET). */
public class MessageException extends Exception {

	private static final long serialVersionUID = 1L;

	private final byte errorStatus;

	public MessageException(byte errorStatus) {
		super("SNMP error status " + errorStatus);
		this.errorStatus = errorStatus;
	}

	public byte getErrorStatus() {
		return errorStatus;
	}
}
