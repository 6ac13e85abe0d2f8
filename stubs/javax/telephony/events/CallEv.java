/*
 * STAND-IN for javax.telephony.events.CallEv of JTAPI (Java Telephony API, not served by a package registry): only the
 * members this project calls. An event of a call; toString gives the event's JTAPI name (e.g. "ConnAlertingEv"), which
 * tapilistener.xml names in event/@name.
 */
package javax.telephony.events;

public abstract class CallEv {

	private final String name;

	protected CallEv(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
