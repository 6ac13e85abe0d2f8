/*
 * Drives the SAP JCo 3 starter without an SAP gateway: call builds a function in memory,
 * JCoServer.dispatch hands it to a named server, and the tests check that the process runs, what
 * comes back in the exports and which ABAP exception keys come back. The first test starts the
 * servlet with its shipped configuration and manages its listener through the platform MBean. The
 * second sets up a listener on a temporary repository whose method definitions map function names
 * to processes, and uses RecordingModule to see and answer each run. The licence is installed only
 * after the case that must be refused without one.
 */
package de.lanritro.integration.starter.jco3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.sapjco3server.JCo3Server;
import de.lanritro.integration.server.ProcessTestRepository;
import de.lanritro.integration.server.license.TestLicense;
import de.lanritro.integration.starter.RecordingModule;
import de.lanritro.integration.starter.ShippedProcess;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerFactory;

import java.lang.management.ManagementFactory;
import java.util.Properties;

import javax.management.JMX;
import javax.management.ObjectName;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The SAP JCo3 starter on the JCo 3 stand-in, whose RFC servers do not connect to a gateway: the test hands a
 * call to a started server locally (JCoServer.dispatch, as the gateway would).
 */
@ExtendWith(TestLicense.RemovedAfterEach.class)
class SAPJCo3StarterTest {

	/** Z_X4_INBOUND(ORDER; STATUS): import ORDER, export STATUS. */
	private static JCoFunction call(String name, String order) {
		// Each list gets one field, so the loop only sets ORDER, the single import field, to the
		// given order number.
		JCoParameterList imports = new JCoParameterList("INPUT");
		imports.addField("ORDER");
		for (JCoField field : imports) {
			field.setValue(order);
		}
		// STATUS is never set here, so an unanswered function serialises as an empty STATUS
		// element, which the asserts on <STATUS></STATUS> expect.
		JCoParameterList exports = new JCoParameterList("OUTPUT");
		exports.addField("STATUS");
		return new JCoFunction(name, imports, exports, null);
	}

	@Test
	void aCallOfAConfiguredFunctionRunsItsProcessAndTheMBeanManagesTheListeners() throws Exception {
		SAPJCo3StarterServlet servlet = new SAPJCo3StarterServlet(); // saplistener.xml: X4_JCO3_INBOUND, sap/jco3methods.xml
		// The asserts below expect exactly one active listener and status OK right after init.
		servlet.init();
		try {
			SAPJCo3StarterJMXMBean bean = JMX.newMBeanProxy(ManagementFactory.getPlatformMBeanServer(),
					new ObjectName(SAPJCo3StarterJMX.JMX_DOMAIN + "type=controller"), SAPJCo3StarterJMXMBean.class);
			assertEquals(1, bean.getNrActiveListeners());
			assertEquals("OK", bean.getStatus());
			// Made before the dispatch so that its cleared last-run value can only be set by this
			// call's run.
			ShippedProcess process = new ShippedProcess("1", "SAP/Inbound.wrf");
			TestLicense.install();

			JCoFunction function = call("Z_X4_INBOUND", "4711");
			// No transaction id is passed, unlike the tRFC call in the next test.
			JCoServerFactory.getServer("X4_JCO3_INBOUND").dispatch(function, null);

			assertTrue(process.ran(), "1/SAP/Inbound.wrf did not run");
			// the shipped process returns the call: the exports come back as sent
			assertEquals("<OUTPUT><STATUS></STATUS></OUTPUT>", function.getExportParameterList().toXML());

			// Reloading keeps one listener; stop and start then take the count to 0 and back to 1,
			// all through the MBean proxy.
			assertEquals(Boolean.TRUE, bean.reloadSAPConfig());
			assertEquals(1, bean.getNrActiveListeners());
			bean.stopSAPJcoServer();
			assertEquals(0, bean.getNrActiveListeners());
			bean.startSAPJcoServer();
			assertEquals(1, bean.getNrActiveListeners());
		} finally {
			servlet.destroy();
		}
		// After destroy the server name can no longer be dispatched to: the dispatch throws
		// JCoException.
		assertThrows(JCoException.class, () -> JCoServerFactory.getServer("X4_JCO3_INBOUND").dispatch(call("Z_X4_INBOUND", "1"), null));
	}

	@Test
	void theMethodDefinitionsDecideWhetherTheCallerWaitsAndWhatItGetsBack() throws Exception {
		try (ProcessTestRepository repository = new ProcessTestRepository()) {
			// write returns the process key "<repository>/rfc.wrf", which is used both in the
			// method definitions and by RecordingModule.
			String process = repository.write("rfc.wrf", ProcessTestRepository.workflow("", RecordingModule.class.getName(), "", false));
			// A two-action workflow with stop and stopOnError set; its second action asks Xcontext
			// to get the key missing, and the Z_FAIL assertion expects that run to end as
			// X4_PROCESS_FAILED.
			String failing = repository.write("failing.wrf", "<Workflow stop=\"true\" stopOnError=\"true\"><Actions>"
					+ "<Action id=\"0\"><Module>Start</Module><Label>s</Label><Parameters/></Action>"
					+ "<Action id=\"1\"><Module>Xcontext</Module><Label>f</Label><Parameters><Parameter id=\"1\"><name>action</name><value>get</value></Parameter>"
					+ "<Parameter id=\"2\"><name>key</name><value>missing</value></Parameter></Parameters></Action>"
					+ "</Actions><Transitions><Transition id=\"1\"><From action=\"0\"/><To action=\"1\"/></Transition></Transitions></Workflow>");
			// Z_WAIT waits for the result and Z_START does not, both on the recording process;
			// Z_FAIL waits on the failing one; Z_NOBODY has only a name, with no user or workflow.
			String methods = repository.write("methods.xml", "<methods>"
					+ method("Z_WAIT", true, repository.name, process) + method("Z_START", false, repository.name, process)
					+ method("Z_FAIL", true, repository.name, failing) + "<method><name>Z_NOBODY</name></method></methods>");
			// The program id includes the repository name, so each run has its own server name.
			String name = "X4_TEST_" + repository.name;
			Properties properties = new Properties();
			properties.setProperty("jco.server.progid", name);
			properties.setProperty("jco.server.gwhost", "localhost");
			// Environment, then the listener object, then its method definitions read through the
			// x4db:/ path, then start; dispatch goes to the JCo server that getServer returns for
			// the same name.
			JCo3Server.initJco3Environment(name, properties);
			JCo3Server listener = JCo3Server.getServer(name);
			listener.initJco3Server("x4db:/" + methods, null, false);
			listener.start();
			JCoServer server = JCoServerFactory.getServer(name);
			try {
				// Set before any dispatch, so the waiting call's exports come from this reply:
				// STATUS done.
				RecordingModule.reply(process, "<X4SAP><bapicall name=\"Z_WAIT\"><output><OUTPUT><STATUS>done</STATUS></OUTPUT></output></bapicall></X4SAP>");
				// without a licence the process is refused, and so is the call
				assertEquals("X4_ERROR", assertThrows(AbapException.class, () -> server.dispatch(call("Z_WAIT", "1"), null)).getKey());
				TestLicense.install();

				// a waiting caller gets the exports of the process result; a tRFC call's tid is in the document
				JCoFunction waiting = call("Z_WAIT", "4711");
				// Passing a tid makes it a tRFC call; the expected input shows it as the tid
				// attribute, the server name as the bapicall id, and the call's still empty
				// exports and table.
				server.dispatch(waiting, "TID-1");
				assertEquals("<OUTPUT><STATUS>done</STATUS></OUTPUT>", waiting.getExportParameterList().toXML());
				String input = RecordingModule.next(process);
				assertNotNull(input);
				// Parsed and serialised again so the comparison does not depend on the declaration
				// or formatting of the recorded text.
				assertEquals("<X4SAP tid=\"TID-1\"><bapicall name=\"Z_WAIT\" id=\"" + name + "\"><input><INPUT><ORDER>4711</ORDER></INPUT></input>"
						+ "<output><OUTPUT><STATUS/></OUTPUT></output><table/></bapicall></X4SAP>",
						DocumentHelper.parseText(input).getRootElement().asXML());

				// otherwise the process is only started
				JCoFunction started = call("Z_START", "4712");
				// Z_START does not wait, so the exports stay empty although a reply is set; the
				// input is still recorded.
				server.dispatch(started, null);
				assertTrue(RecordingModule.next(process).contains("<ORDER>4712</ORDER>"));
				assertEquals("<OUTPUT><STATUS></STATUS></OUTPUT>", started.getExportParameterList().toXML());

				// Three refusals: a process that fails, a defined function without user or
				// workflow, and a function not in the definitions at all, which surfaces as
				// JCoException rather than an ABAP key.
				assertEquals("X4_PROCESS_FAILED", assertThrows(AbapException.class, () -> server.dispatch(call("Z_FAIL", "1"), null)).getKey());
				assertEquals("X4_NOT_CONFIGURED", assertThrows(AbapException.class, () -> server.dispatch(call("Z_NOBODY", "1"), null)).getKey());
				assertThrows(JCoException.class, () -> server.dispatch(call("Z_UNKNOWN", "1"), null));
			} finally {
				// Stopped in finally so that a failed assertion does not leave the listener
				// running.
				listener.stop();
			}
		}
	}

	/**
	 * Builds one method definition; the workflow name is the process key minus "<user>/", so user
	 * "r1" and key "r1/rfc.wrf" give "rfc.wrf".
	 */
	private static String method(String name, boolean wait, String user, String process) {
		return "<method><name>" + name + "</name><wait_for_result>" + wait + "</wait_for_result><properties>"
				+ "<property Name=\"userID\">" + user + "</property><property Name=\"workflowname\">" + process.substring(user.length() + 1)
				+ "</property></properties></method>";
	}
}
