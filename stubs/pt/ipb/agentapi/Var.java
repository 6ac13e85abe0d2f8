// Stand-in for pt.ipb.agentapi.Var of the IPB SNMP agent API (no package registry serves it).
package pt.ipb.agentapi;

import java.io.Serializable;

/** An SNMP value: OctetString, Int or TimeTicks. */
public abstract class Var implements Serializable {
	private static final long serialVersionUID = 1L;
}
