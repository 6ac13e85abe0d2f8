/*
 * STAND-IN for javax.telephony.Provider of JTAPI (Java Telephony API, not served by a package registry): only the members
 * this project calls, plus ring (stand-in only). A local switch instead of a telephony server: it is IN_SERVICE at once, an
 * address comes into being when it is first named, and ring(calling, called) hands a call to the switch locally: it delivers
 * the events of a ringing line to the observers of the called address.
 */
package javax.telephony;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.telephony.callcontrol.events.CallCtlConnEv;
import javax.telephony.events.CallEv;
import javax.telephony.events.ConnEv;

public class Provider {

	public static final int IN_SERVICE = 0x10;

	public static final int SHUTDOWN = 0x12;

	private final Map<String, Address> addresses = new LinkedHashMap<>();

	Provider() {
	}

	public int getState() {
		// Fixed value: this stub never reports SHUTDOWN, unlike JTAPI, where the state follows the
		// provider and becomes SHUTDOWN after shutdown().
		return IN_SERVICE;
	}

	public synchronized Address getAddress(String number) {
		// Any number gives an address here, unlike JTAPI, which throws InvalidArgumentException
		// for a number the provider does not know.
		return addresses.computeIfAbsent(number, Address::new);
	}

	public synchronized Address[] getAddresses() {
		return addresses.values().toArray(new Address[0]);
	}

	/**
	 * Stand-in only: a call from the address callingNumber rings the address calledNumber. The observers of the called
	 * address get one batch: the calling connection is connected (ConnConnectedEv), the called one alerting
	 * (ConnAlertingEv, and CallCtlConnAlertingEv with the calling and called address).
	 */
	public void ring(String callingNumber, String calledNumber) {
		Address calling = getAddress(callingNumber);
		Address called = getAddress(calledNumber);
		Connection callingConnection = new Connection(calling);
		Connection calledConnection = new Connection(called);
		CallEv[] events = { new ConnEv("ConnConnectedEv", callingConnection),
				new ConnEv("ConnAlertingEv", calledConnection),
				new CallCtlConnEv("CallCtlConnAlertingEv", calledConnection, calling, called) };
		for (CallObserver observer : called.getCallObservers()) {
			observer.callChangedEvent(events);
		}
	}
}
