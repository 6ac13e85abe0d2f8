// Stand-in for pt.ipb.agentapi.Table of the IPB SNMP agent API (no package registry serves it).
package pt.ipb.agentapi;

/** A table registered under its root OID; every OID below the root is answered by the model. */
public class Table extends ManagedObject {

	private static final long serialVersionUID = 1L;

	private final TableModel model;

	public Table(String oid, TableModel model) {
		super(oid);
		this.model = model;
	}

	@Override
	public boolean serves(OID requested) {
		return requested.startsWith(getOID()) && !requested.equals(getOID());
	}

	@Override
	public Var getValue(OID requested) throws MessageException {
		return model.getValueAt(requested);
	}

	@Override
	public Var setValue(OID requested, Var value) throws MessageException {
		return model.setValueAt(requested, value);
	}

	@Override
	public String next(String requested) {
		OID req = new OID(requested);
		if (req.compareTo(getOID()) < 0) {
			return model.calculateNext(getOID().toString());
		}
		if (req.startsWith(getOID())) {
			return model.calculateNext(requested);
		}
		return null;
	}
}
