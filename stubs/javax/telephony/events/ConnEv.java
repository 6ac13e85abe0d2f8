/*
 * STAND-IN for javax.telephony.events.ConnEv of JTAPI (Java Telephony API, not served by a package registry): only the
 * members this project calls. An event of one connection of a call.
 */
package javax.telephony.events;

import javax.telephony.Connection;

public class ConnEv extends CallEv {

	private final Connection connection;

	public ConnEv(String name, Connection connection) {
		super(name);
		this.connection = connection;
	}

	public Connection getConnection() {
		return connection;
	}
}
