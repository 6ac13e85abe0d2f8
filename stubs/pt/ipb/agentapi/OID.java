// Stand-in for pt.ipb.agentapi.OID of the IPB SNMP agent API (no package registry serves it).
package pt.ipb.agentapi;

import java.io.Serializable;
import java.util.Arrays;

/**
 * An SNMP object identifier such as ".1.3.6.1.4.1". toString always starts with a dot, so a
 * one-component OID prints as ".7". Ordered component by component, a prefix before its children.
 */
public class OID implements Comparable<OID>, Serializable {

	private static final long serialVersionUID = 1L;

	private final long[] ids;

	public OID(String oid) {
		String s = oid.startsWith(".") ? oid.substring(1) : oid;
		String[] parts = s.isEmpty() ? new String[0] : s.split("\\.");
		ids = new long[parts.length];
		for (int i = 0; i < parts.length; i++) {
			ids[i] = Long.parseLong(parts[i]);
		}
	}

	public OID(long[] ids) {
		this.ids = ids.clone();
	}

	/** The components from index from (inclusive) to to (exclusive). */
	public OID subOID(int from, int to) {
		return new OID(Arrays.copyOfRange(ids, from, to));
	}

	public int size() {
		return ids.length;
	}

	public long[] toArray() {
		return ids.clone();
	}

	public boolean startsWith(OID prefix) {
		if (prefix.ids.length > ids.length) {
			return false;
		}
		for (int i = 0; i < prefix.ids.length; i++) {
			if (ids[i] != prefix.ids[i]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int compareTo(OID o) {
		int n = Math.min(ids.length, o.ids.length);
		for (int i = 0; i < n; i++) {
			int c = Long.compare(ids[i], o.ids[i]);
			if (c != 0) {
				return c;
			}
		}
		return Integer.compare(ids.length, o.ids.length);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof OID && Arrays.equals(ids, ((OID) o).ids);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(ids);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (long id : ids) {
			sb.append('.').append(id);
		}
		return sb.toString();
	}
}
