/*
 * STAND-IN for javax.telephony.JtapiPeerFactory of JTAPI (Java Telephony API, not served by a package registry): only the
 * members this project calls. There is no telephony server here: every name (null = the default peer) gives the one local
 * peer, whose providers are local switches (see Provider).
 */
package javax.telephony;

public class JtapiPeerFactory {

	private static final JtapiPeer LOCAL_PEER = new JtapiPeer();

	private JtapiPeerFactory() {
	}

	public static JtapiPeer getJtapiPeer(String jtapiPeerName) {
		// Ignores the name and never throws, unlike JTAPI, which loads the named peer class or
		// throws JtapiPeerUnavailableException.
		return LOCAL_PEER;
	}
}
