/*
 * STAND-IN for javax.telephony.Address of JTAPI (Java Telephony API, not served by a package registry): only the members
 * this project calls. A line (telephone number) of the local switch (see Provider) and the call observers added to it.
 */
package javax.telephony;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Address {

	private final String name;
	private final List<CallObserver> callObservers = new CopyOnWriteArrayList<>();

	Address(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addCallObserver(CallObserver observer) {
		// Declares no exceptions, unlike JTAPI, whose addCallObserver declares
		// ResourceUnavailableException and MethodNotSupportedException.
		callObservers.add(observer);
	}

	CallObserver[] getCallObservers() {
		return callObservers.toArray(new CallObserver[0]);
	}
}
