/*
 * STAND-IN for javax.telephony.Connection of JTAPI (Java Telephony API, not served by a package registry): only the members
 * this project calls. The part of a call at one address.
 */
package javax.telephony;

public class Connection {

	private final Address address;

	public Connection(Address address) {
		this.address = address;
	}

	public Address getAddress() {
		return address;
	}
}
