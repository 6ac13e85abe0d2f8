/*
 * STAND-IN for javax.telephony.callcontrol.events.CallCtlConnEv of JTAPI (Java Telephony API, not served by a package
 * registry): only the members this project calls. A call control event of a connection, which also names the calling and
 * the called address of the call.
 */
package javax.telephony.callcontrol.events;

import javax.telephony.Address;
import javax.telephony.Connection;
import javax.telephony.events.ConnEv;

public class CallCtlConnEv extends ConnEv {

	private final Address callingAddress;
	private final Address calledAddress;

	public CallCtlConnEv(String name, Connection connection, Address callingAddress, Address calledAddress) {
		super(name, connection);
		this.callingAddress = callingAddress;
		this.calledAddress = calledAddress;
	}

	public Address getCallingAddress() {
		return callingAddress;
	}

	public Address getCalledAddress() {
		return calledAddress;
	}
}
