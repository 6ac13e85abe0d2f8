/*
 * STAND-IN for javax.telephony.callcontrol.CallControlCallObserver of JTAPI (Java Telephony API, not served by a package
 * registry). A call observer that also gets the call control events (CallCtl*Ev) besides the core ones.
 */
package javax.telephony.callcontrol;

import javax.telephony.CallObserver;

public interface CallControlCallObserver extends CallObserver {
}
