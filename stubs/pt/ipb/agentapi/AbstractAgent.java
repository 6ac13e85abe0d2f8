// Stand-in for pt.ipb.agentapi.AbstractAgent of the IPB SNMP agent API (no package registry serves it).
package pt.ipb.agentapi;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An agent: the managed objects it answers for (sorted by OID) and the message listeners through
 * which requests reach them. The constructor calls setObjects.
 */
public abstract class AbstractAgent implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<OID, ManagedObject> objects = new ConcurrentSkipListMap<>();
	private final transient List<MessageListener> listeners = new CopyOnWriteArrayList<>();

	protected AbstractAgent() {
		setObjects();
	}

	public abstract void setObjects();

	public void addObject(ManagedObject object) {
		objects.put(object.getOID(), object);
	}

	public void removeObject(OID oid) {
		objects.remove(oid);
	}

	/** The objects in OID order. */
	public Iterable<ManagedObject> getObjects() {
		return objects.values();
	}

	public void addMessageListener(MessageListener listener) {
		listeners.add(listener);
	}

	/** Hands a request to the listeners; the first answer wins, null when none answers. */
	public MessageListener.Answer dispatch(int type, OID oid, Var value) throws MessageException {
		for (MessageListener listener : listeners) {
			MessageListener.Answer answer = listener.onMessage(this, type, oid, value);
			if (answer != null) {
				return answer;
			}
		}
		return null;
	}
}
