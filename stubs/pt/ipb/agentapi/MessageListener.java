// Stand-in for pt.ipb.agentapi.MessageListener of the IPB SNMP agent API (no package registry serves it).
package pt.ipb.agentapi;

/** Turns one request variable that reached an agent into an operation on its managed objects. */
public interface MessageListener {

	int GET = 0;
	int GETNEXT = 1;
	int SET = 2;

	/**
	 * @return the answered OID and value, or null when the agent has no object for the request
	 */
	Answer onMessage(AbstractAgent agent, int type, OID oid, Var value) throws MessageException;

	final class Answer {
		public final OID oid;
		public final Var value;

		public Answer(OID oid, Var value) {
			this.oid = oid;
			this.value = value;
		}
	}
}
