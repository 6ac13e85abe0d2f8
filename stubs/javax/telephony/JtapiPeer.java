/*
 * STAND-IN for javax.telephony.JtapiPeer of JTAPI (Java Telephony API, not served by a package registry): only the members
 * this project calls. Gives the local provider named by the service part of a provider string
 * ("Name;login=User;passwd=Pass"); the same name gives the same provider. Login and password are not checked: the local
 * switch has no accounts.
 */
package javax.telephony;

import java.util.HashMap;
import java.util.Map;

public class JtapiPeer {

	private final Map<String, Provider> providers = new HashMap<>();

	JtapiPeer() {
	}

	public synchronized Provider getProvider(String providerString) {
		String name = providerString == null ? "" : providerString.split(";", 2)[0].trim();
		return providers.computeIfAbsent(name, n -> new Provider());
	}
}
