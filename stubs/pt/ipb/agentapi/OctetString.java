// Stand-in for pt.ipb.agentapi.OctetString of the IPB SNMP agent API (no package registry serves it).
package pt.ipb.agentapi;

/** An SNMP OCTET STRING value; built from text through Str. */
public class OctetString extends Var {

	private static final long serialVersionUID = 1L;

	private final byte[] value;

	public OctetString(byte[] value) {
		this.value = value.clone();
	}

	public byte[] getBytes() {
		return value.clone();
	}

	@Override
	public String toString() {
		return Str.toString(this);
	}
}
