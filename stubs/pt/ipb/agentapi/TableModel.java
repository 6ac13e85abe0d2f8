// Stand-in for pt.ipb.agentapi.TableModel of the IPB SNMP agent API (no package registry serves it).
package pt.ipb.agentapi;

/** The cells of a Table, addressed by their full OID. */
public interface TableModel {

	Var getValueAt(OID oid) throws MessageException;

	Var setValueAt(OID oid, Var value) throws MessageException;

	/** The first cell OID after oid, or null past the last one. */
	String calculateNext(String oid);
}
