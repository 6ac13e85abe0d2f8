// Stand-in for pt.ipb.agentapi.TimeTicks of the IPB SNMP agent API (no package registry serves it).
package pt.ipb.agentapi;

/** An SNMP TimeTicks value in hundredths of a second. */
public class TimeTicks extends Var {

	private static final long serialVersionUID = 1L;

	private final long hundredths;

	public TimeTicks(long hundredths) {
		this.hundredths = hundredths;
	}

	public long getValue() {
		return hundredths;
	}

	@Override
	public String toString() {
		return Long.toString(hundredths);
	}
}
