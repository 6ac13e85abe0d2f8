// Stand-in for pt.ipb.agentapi.Int of the IPB SNMP agent API (no package registry serves it).
package pt.ipb.agentapi;

/** An SNMP INTEGER value; toString gives the decimal number. */
public class Int extends Var {

	private static final long serialVersionUID = 1L;

	private final int value;

	public Int(int value) {
		this.value = value;
	}

	public int intValue() {
		return value;
	}

	@Override
	public String toString() {
		return Integer.toString(value);
	}
}
