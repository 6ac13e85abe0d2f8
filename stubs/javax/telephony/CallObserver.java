/*
 * STAND-IN for javax.telephony.CallObserver of JTAPI (Java Telephony API, not served by a package registry): only the
 * members this project calls. Gets the events of the calls at the address it observes, a batch at a time.
 */
package javax.telephony;

import javax.telephony.events.CallEv;

public interface CallObserver {

	void callChangedEvent(CallEv[] eventList);
}
