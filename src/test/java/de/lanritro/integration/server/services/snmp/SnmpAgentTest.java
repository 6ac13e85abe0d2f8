/*
 * Starts SnmpAgentServer in a child JVM whose configuration root gains the SNMP agent switch and
 * the snmp keys. It waits for the child's RUNNING line to learn the repository name, then queries
 * the agent as an SNMPv2c manager over loopback. One GET reads the uptime and the workflow count,
 * a GETNEXT finds the process row of the repository, and a second GET reads three more cells of
 * that row. Closing the child's input lets it stop its process and exit. The finally block deletes
 * the repository folder in case the child's own cleanup did not run.
 */
package de.lanritro.integration.server.services.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.server.ChildJvm;
import de.lanritro.x4.server.project.repository.FileSystemAccess;
import de.lanritro.x4.server.project.repository.internal.beans.X4dbRelativeFilePath;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * With x4.server.services.snmpagent on and the x4.snmp keys set (a copy of the shipped
 * X4config.xml), iXserv's boot starts the SNMP agent; a manager asks it over loopback UDP for the
 * uptime, the number of running workflows and the IF table row of a running process. The server runs
 * in a JVM of its own (SnmpAgentServer), because the test JVM's iXserv boots with the shipped
 * configuration, whose agent is off.
 */
class SnmpAgentTest {

	/**
	 * Prefix of IF table cells: appending a column number, the repository and a row index names
	 * one cell, for example COLUMN + "2." + repository + "." + 5.
	 */
	private static final String COLUMN = SnmpAgent.IFTABLE + ".1.";

	@Test
	void agentStartedAtBootAnswersUptimeWorkflowCountAndTheRowOfARunningProcess() throws Exception {
		int port;
		// Binding port 0 on loopback lets the system pick a free UDP port, which the child's agent
		// is then configured to use.
		try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		// Declared outside the try so the finally block can still delete the repository folder
		// when a later step fails.
		String repository = null;
		try (ChildJvm child = new ChildJvm(root -> {
			// The lambda edits the root element of the child's configuration document, adding the
			// services switch and the snmp block with the free port and version 2.
			root.addElement("server").addElement("services").addElement("snmpagent").setText("on");
			Element snmp = root.addElement("snmp");
			snmp.addElement("readCommunity").setText("h21-read");
			snmp.addElement("writeCommunity").setText("h21-write");
			snmp.addElement("agentPort").setText(String.valueOf(port));
			snmp.addElement("version").setText("2");
		}, SnmpAgentServer.class.getName())) {
			child.await(l -> running(l).isPresent());
			// Takes the repository name from the first RUNNING line; if there is none, the
			// AssertionError carries the child's whole output.
			repository = running(child.lines).orElseThrow(() -> new AssertionError(child.output()));

			Snmp manager = new Snmp(new DefaultUdpTransportMapping());
			// listen starts the UDP transport so that replies to send can be received.
			manager.listen();
			try {
				CommunityTarget<UdpAddress> target = new CommunityTarget<>(new UdpAddress(InetAddress.getLoopbackAddress(), port),
						new OctetString("h21-read"));
				target.setVersion(SnmpConstants.version2c);
				// The timeout is in milliseconds per request; when it expires the event has no
				// response, and request() turns that into an assertion failure.
				target.setTimeout(3000);

				// Both scalars go in one GET, in this order, so index 0 is the uptime and index 1
				// the workflow count.
				PDU scalars = request(target, manager, PDU.GET, SnmpAgent.SYS_UP_TIME, SnmpAgent.WORKFLOW_NR);
				assertTrue(scalars.get(0).getVariable() instanceof TimeTicks, scalars.toString());
				assertTrue(((TimeTicks) scalars.get(0).getVariable()).getValue() > 0, scalars.toString());
				// Exactly one workflow runs: the child's loop process.
				assertEquals(new Integer32(1), scalars.get(1).getVariable());

				// the first state cell of the repository's rows is the one of its process
				VariableBinding state = request(target, manager, PDU.GETNEXT, COLUMN + "2." + repository).get(0);
				// Confirms that the returned cell still belongs to this column and repository and
				// not to a later one.
				assertTrue(state.getOid().startsWith(new OID(COLUMN + "2." + repository)), state.toString());
				assertEquals("running", state.getVariable().toString());
				// The row index is the repository plus the last sub-identifier of the found OID,
				// for example 712345678.5, used to address other columns of the same row.
				String row = repository + "." + state.getOid().last();
				PDU cells = request(target, manager, PDU.GET, COLUMN + "8." + row, COLUMN + "9." + row, COLUMN + "11." + row);
				assertEquals(new Integer32(1), cells.get(0).getVariable());
				assertEquals("P/loop.wrf", cells.get(1).getVariable().toString());
				// Column 11 is expected to hold digits, " - ", further text and a trailing
				// newline.
				assertTrue(cells.get(2).getVariable().toString().matches("\\d+ - .+\n"), cells.get(2).toString());
			} finally {
				manager.close();
			}
			// the server stops its process and exits when its input ends
			child.process.getOutputStream().close();
			// Waits at most 20 seconds; the result of waitFor is not checked.
			child.process.waitFor(20, TimeUnit.SECONDS);
		} finally {
			if (repository != null) {
				FileUtils.deleteDirectory(new FileSystemAccess<>(X4dbRelativeFilePath.class).getWorkingDirectory().resolve(repository).toFile());
			}
		}
	}

	private static Optional<String> running(List<String> lines) {
		// Drops the eight characters of "RUNNING ", leaving the repository name.
		return lines.stream().filter(l -> l.startsWith("RUNNING ")).map(l -> l.substring(8)).findFirst();
	}

	private static PDU request(CommunityTarget<UdpAddress> target, Snmp manager, int type, String... oids) throws Exception {
		PDU pdu = new PDU();
		pdu.setType(type);
		for (String oid : oids) {
			pdu.add(new VariableBinding(new OID(oid)));
		}
		// send blocks until a reply arrives or the target's timeout expires.
		ResponseEvent<UdpAddress> event = manager.send(pdu, target);
		PDU response = event.getResponse();
		assertNotNull(response, "no answer to " + pdu);
		assertEquals(PDU.noError, response.getErrorStatus(), response.toString());
		return response;
	}
}
