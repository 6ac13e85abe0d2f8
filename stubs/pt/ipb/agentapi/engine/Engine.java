// Stand-in for pt.ipb.agentapi.engine.Engine of the IPB SNMP agent API (no package registry serves it).
// The SNMP protocol work (BER coding, UDP transport, v1/v2c message processing) is handed on to
// org.snmp4j:snmp4j. The stand-in listens on the loopback address only.
package pt.ipb.agentapi.engine;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import pt.ipb.agentapi.AbstractAgent;
import pt.ipb.agentapi.Int;
import pt.ipb.agentapi.ManagedObject;
import pt.ipb.agentapi.MessageException;
import pt.ipb.agentapi.MessageListener;
import pt.ipb.agentapi.OID;
import pt.ipb.agentapi.OctetString;
import pt.ipb.agentapi.Str;
import pt.ipb.agentapi.TimeTicks;
import pt.ipb.agentapi.Var;
import pt.ipb.agentapi.snmp.SnmpProperties;

/**
 * Answers GET, GETNEXT and SET requests for the objects of the added agents. Requests need the
 * read community (GET, GETNEXT) or the write community (any); others are dropped unanswered.
 */
public class Engine implements CommandResponder {

	private final List<AbstractAgent> agents = new CopyOnWriteArrayList<>();
	private SnmpProperties properties = new SnmpProperties();
	private Snmp snmp;

	public void setProperties(SnmpProperties properties) {
		this.properties = properties;
	}

	public void addAgent(AbstractAgent agent) {
		agents.add(agent);
	}

	public void removeAgent(AbstractAgent agent) {
		agents.remove(agent);
	}

	/** The listener that turns requests into operations on an agent's managed objects. */
	public MessageListener createAgentListener() {
		return Engine::operate;
	}

	public synchronized void open() throws IOException {
		MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
		switch (properties.getVersion()) {
			case 1:
				dispatcher.addMessageProcessingModel(new MPv1());
				break;
			case 2:
				dispatcher.addMessageProcessingModel(new MPv2c());
				break;
			default:
				throw new IllegalArgumentException("Unsupported SNMP version " + properties.getVersion());
		}
		DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(
				new UdpAddress(InetAddress.getLoopbackAddress(), properties.getPort()));
		snmp = new Snmp(dispatcher, transport);
		snmp.addCommandResponder(this);
		snmp.listen();
	}

	public synchronized void close() throws IOException {
		if (snmp != null) {
			snmp.close();
			snmp = null;
		}
	}

	private static MessageListener.Answer operate(AbstractAgent agent, int type, OID oid, Var value) throws MessageException {
		if (type == MessageListener.GETNEXT) {
			for (ManagedObject object : agent.getObjects()) {
				String next = object.next(oid.toString());
				if (next != null) {
					OID nextOid = new OID(next);
					Var result = object.getValue(nextOid);
					return result == null ? null : new MessageListener.Answer(nextOid, result);
				}
			}
			return null;
		}
		for (ManagedObject object : agent.getObjects()) {
			if (object.serves(oid)) {
				Var result = type == MessageListener.SET ? object.setValue(oid, value) : object.getValue(oid);
				return result == null ? null : new MessageListener.Answer(oid, result);
			}
		}
		return null;
	}

	@Override
	public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
		PDU request = event.getPDU();
		if (request == null) {
			return;
		}
		int type;
		switch (request.getType()) {
			case PDU.GET:
				type = MessageListener.GET;
				break;
			case PDU.GETNEXT:
				type = MessageListener.GETNEXT;
				break;
			case PDU.SET:
				type = MessageListener.SET;
				break;
			default:
				return;
		}
		String community = new String(event.getSecurityName(), StandardCharsets.UTF_8);
		boolean writer = community.equals(properties.getWriteCommunity());
		if (!writer && (type == MessageListener.SET || !community.equals(properties.getCommunity()))) {
			return;
		}
		event.setProcessed(true);
		boolean v1 = event.getMessageProcessingModel() == MessageProcessingModel.MPv1;

		PDU response = (PDU) request.clone();
		response.setType(PDU.RESPONSE);
		response.setErrorStatus(PDU.noError);
		response.setErrorIndex(0);
		for (int i = 0; i < request.size(); i++) {
			VariableBinding vb = request.get(i);
			OID oid = new OID(vb.getOid().toDottedString());
			MessageListener.Answer answer = null;
			int error = PDU.noError;
			try {
				for (AbstractAgent agent : agents) {
					answer = agent.dispatch(type, oid, type == MessageListener.SET ? toVar(vb.getVariable()) : null);
					if (answer != null) {
						break;
					}
				}
			}
			catch (MessageException e) {
				error = type == MessageListener.SET ? (v1 ? PDU.readOnly : PDU.notWritable) : PDU.noError;
			}
			if (answer != null) {
				response.set(i, new VariableBinding(toSnmp4jOid(answer.oid), toVariable(answer.value)));
			}
			else if (v1 || error != PDU.noError) {
				response = (PDU) request.clone();
				response.setType(PDU.RESPONSE);
				response.setErrorStatus(error != PDU.noError ? error : PDU.noSuchName);
				response.setErrorIndex(i + 1);
				break;
			}
			else {
				vb = new VariableBinding(vb.getOid(), type == MessageListener.GETNEXT ? Null.endOfMibView : Null.noSuchObject);
				response.set(i, vb);
			}
		}
		try {
			event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
					event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
					event.getStateReference(), new StatusInformation());
		}
		catch (org.snmp4j.MessageException e) {
			// the response could not be sent; the manager times out
		}
	}

	private static org.snmp4j.smi.OID toSnmp4jOid(OID oid) {
		long[] ids = oid.toArray();
		int[] values = new int[ids.length];
		for (int i = 0; i < ids.length; i++) {
			values[i] = (int) ids[i];
		}
		return new org.snmp4j.smi.OID(values);
	}

	private static Variable toVariable(Var value) {
		if (value instanceof Int) {
			return new Integer32(((Int) value).intValue());
		}
		if (value instanceof TimeTicks) {
			return new org.snmp4j.smi.TimeTicks(((TimeTicks) value).getValue());
		}
		return new org.snmp4j.smi.OctetString(((OctetString) value).getBytes());
	}

	private static Var toVar(Variable variable) {
		if (variable instanceof Integer32) {
			return new Int(((Integer32) variable).getValue());
		}
		if (variable instanceof org.snmp4j.smi.OctetString) {
			return new OctetString(((org.snmp4j.smi.OctetString) variable).getValue());
		}
		return new Str(variable.toString()).toVar();
	}
}
