/*
 * Exposes three scalar managed objects and one table under fixed OIDs through an SNMP engine from
 * the agentapi library. The managed objects are static and shared process-wide, so other classes
 * such as ProcessTable change if_table rows directly and SNMP requests see those values.
 * setObjects registers the objects with the agent. startAgent reads community, port and version
 * from the X4 config, creates the engine, attaches this agent and its listener, then opens it.
 * stopAgent unregisters the objects and closes the engine.
 */
package de.lanritro.integration.server.services.snmp;

import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.server.management.IFTable;
import de.lanritro.integration.server.management.SysContact;
import de.lanritro.integration.server.management.SysUpTime;
import de.lanritro.integration.server.management.WorkflowNr;
import de.lanritro.integration.util.config.X4ConfigFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.ipb.agentapi.AbstractAgent;
import pt.ipb.agentapi.OID;
import pt.ipb.agentapi.Table;
import pt.ipb.agentapi.engine.Engine;
import pt.ipb.agentapi.engine.EngineFactory;
import pt.ipb.agentapi.snmp.SnmpProperties;

public class SnmpAgent extends AbstractAgent {

	private static final long serialVersionUID = 7419026149856245201L;
	private static final Logger LOGGER = LoggerFactory.getLogger(SnmpAgent.class);

	public static final String SYS_UP_TIME = ".1.3.6.1.4.1.12945.1.3.1.0";
	public static final String SYS_CONTACT = ".1.3.6.1.4.1.12945.1.3.2.0";
	public static final String WORKFLOW_NR = ".1.3.6.1.4.1.12945.1.3.3.0";
	public static final String IFTABLE = ".1.3.6.1.4.1.12945.1.3.4";

	/**
	 * These are static, so every SnmpAgent instance and every other caller work on the same
	 * objects; values written elsewhere are what SNMP requests return.
	 */
	public static SysUpTime sys_up_time = new SysUpTime(SYS_UP_TIME);
	public static SysContact sys_contact = new SysContact(SYS_CONTACT);
	public static WorkflowNr workflow_nr = new WorkflowNr(WORKFLOW_NR);
	public static IFTable if_table = new IFTable();

	/**
	 * Set only by startAgent; it stays null if startAgent never ran or failed before the engine
	 * was created, which the null check in stopAgent handles.
	 */
	private static Engine snmpEngine = null;

	public void setObjects() {
		addObject(sys_up_time);
		addObject(sys_contact);
		addObject(workflow_nr);
		// The table is registered under the IFTABLE root OID, so rows added to if_table appear
		// beneath that prefix.
		Table table = new Table(IFTABLE, if_table);
		addObject(table);
	}

	public void removeAllObjects() {
		removeObject(new OID(SYS_UP_TIME));
		removeObject(new OID(SYS_CONTACT));
		removeObject(new OID(WORKFLOW_NR));
		// Removal uses the same OID strings as registration, and the table is removed by its root
		// OID alone.
		removeObject(new OID(IFTABLE));
	}

	public void startAgent() {
		try {
			SnmpProperties p = new SnmpProperties();
			p.setCommunity(X4ConfigFactory.get().getValue("x4.snmp.readCommunity"));
			p.setWriteCommunity(X4ConfigFactory.get().getValue("x4.snmp.writeCommunity"));
			// parseInt throws NumberFormatException if the port or version setting is missing or
			// not numeric; the catch below only logs it and leaves the agent off.
			p.setPort(Integer.parseInt(X4ConfigFactory.get().getValue("x4.snmp.agentPort")));
			p.setVersion(Integer.parseInt(X4ConfigFactory.get().getValue("x4.snmp.version")));
			snmpEngine = EngineFactory.createEngine();
			snmpEngine.setProperties(p);
			snmpEngine.addAgent(this);

			// the messageListener is responsible to filter and redirect SNMP
			// messages to a specified listener channel which will deal with
			// convert
			// these messages to Managed object operations
			addMessageListener(snmpEngine.createAgentListener());

			snmpEngine.open();
			// Open the snmp stack. Note that this agent will be now
			// "listening" to incoming messages
			LOGGER.info("X4 Server SNMPAgent ON.");
		} catch (Exception e) {
			// The error is logged and not rethrown, so the caller carries on without SNMP.
			LOGGER.error("X4 Server SNMPAgent failure.", e);
		}
	}

	public void stopAgent() {
		try {
			/* remove all registered variables of this agent */
			this.removeAllObjects();

			if (snmpEngine != null) {
				/* remove this agent from the engine */
				snmpEngine.removeAgent(this);
				/* close the SNMP engine */
				snmpEngine.close();
			}
		} catch (Exception e) {
			LOGGER.debug("SNMP Agent    ** Failure **");
			LogHelper.generalError(e);
		}
	}

}
