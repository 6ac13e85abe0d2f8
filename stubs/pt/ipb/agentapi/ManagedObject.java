// Stand-in for the managed-object base of the IPB SNMP agent API pt.ipb.agentapi (no package registry serves it).
package pt.ipb.agentapi;

import java.io.Serializable;

import org.snmp4j.PDU;

/**
 * One object an agent answers for. By default a scalar: it serves exactly its own OID, is next
 * after every smaller OID, and refuses writes. Table and writable scalars override.
 */
public abstract class ManagedObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private final OID oid;

	protected ManagedObject(String oid) {
		this.oid = new OID(oid);
	}

	public OID getOID() {
		return oid;
	}

	/** True when a request for oid is served by this object. */
	public boolean serves(OID requested) {
		return oid.equals(requested);
	}

	public abstract Var getValue(OID requested) throws MessageException;

	public Var setValue(OID requested, Var value) throws MessageException {
		throw new MessageException((byte) PDU.notWritable);
	}

	/** The first OID of this object after requested, or null. */
	public String next(String requested) {
		return oid.compareTo(new OID(requested)) > 0 ? oid.toString() : null;
	}
}
