/*
 * Tests drive the SAP JCo 2 server by handing RFC calls and IDocs straight to a started server
 * through dispatchRequest. The first test builds a server from the shipped properties and method
 * file and checks that the shipped inbound process runs. The second builds one from a generated
 * method file, where RecordingModule processes capture each input and send back prepared replies.
 * It checks tRFC transaction handling with the commit and rollback processes. The third starts the
 * factory's command line in a child JVM and reads its log. A server must get its properties before
 * createServer, start before any dispatch, and stop in a finally block.
 */
package de.lanritro.integration.sapjcoserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.server.ChildJvm;
import de.lanritro.integration.server.ProcessTestRepository;
import de.lanritro.integration.server.iXserv;
import de.lanritro.integration.server.license.TestLicense;
import de.lanritro.integration.starter.RecordingModule;
import de.lanritro.integration.starter.ShippedProcess;
import de.lanritro.x4.server.project.repository.ServerConfiguration;
import de.lanritro.x4.server.project.repository.internal.beans.RepositoryRelativeFilePath;

import com.sap.mw.idoc.IDoc;
import com.sap.mw.jco.JCO;

import java.io.InputStream;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The SAP JCo 2 RFC/IDoc server on the JCo 2 stand-in, whose servers do not connect to a gateway: the test hands
 * calls and IDocs to a started server locally (dispatchRequest, as the gateway would).
 */
@ExtendWith(TestLicense.RemovedAfterEach.class)
class SAPJCoServerTest {

	/**
	 * An IDoc with a control record and one header segment. The second test expects exactly this
	 * text back as the raw IDoc.
	 */
	private static final String IDOC = "<ORDERS05><IDOC BEGIN=\"1\"><EDI_DC40 SEGMENT=\"1\"><IDOCTYP>ORDERS05</IDOCTYP><DOCNUM>4711</DOCNUM>"
			+ "</EDI_DC40><E1EDK01 SEGMENT=\"1\"><BELNR>4500000001</BELNR></E1EDK01></IDOC></ORDERS05>";

	/**
	 * Loads the properties shipped in the repository. try-with-resources closes the stream even
	 * when load fails.
	 */
	private static Properties shippedProperties() throws Exception {
		Properties properties = new Properties();
		try (InputStream in = ServerConfiguration.INSTANCE.read(new RepositoryRelativeFilePath("sap/jco2server.properties"))) {
			properties.load(in);
		}
		return properties;
	}

	private static JCO.ParameterList list(String xml) throws Exception {
		// The list is named after the XML's root element and then filled from the same XML, so the
		// XML holds both the name and the values.
		JCO.ParameterList list = new JCO.ParameterList(DocumentHelper.parseText(xml).getRootElement().getName());
		list.fromXML(xml);
		return list;
	}

	@Test
	void callsAndIDocsHandedToAServerOfTheShippedConfigurationRunTheConfiguredProcess() throws Exception {
		// as SAPJcoServerService starts it from x4.jcoServer.propertiesURL and methodsURL
		X4JCoServerFactory factory = X4JCoServerFactory.getFactory(iXserv.INSTANCE);
		// createServer uses these properties, so they must be set before it is called.
		factory.setProperties(shippedProperties());
		SAPJCoServerImpl server = (SAPJCoServerImpl) factory.createServer("x4db:/0/sap/jco2methods.xml", "_1_0");
		assertNotNull(server);
		server.start();
		try {
			TestLicense.install();
			// Created before the dispatch so that run() reports this call's run. It is created
			// again before the IDoc so the two runs are checked apart.
			ShippedProcess process = new ShippedProcess("1", "SAP/Inbound.wrf");
			JCO.Function call = new JCO.Function("Z_X4_INBOUND", list("<INPUT><ORDER>4711</ORDER></INPUT>"), list("<OUTPUT><STATUS>new</STATUS></OUTPUT>"), null);
			server.dispatchRequest(call);
			assertTrue(process.ran(), "1/SAP/Inbound.wrf did not run for the call");
			// The export list comes back exactly as it was passed in, with STATUS new.
			assertEquals("<OUTPUT><STATUS>new</STATUS></OUTPUT>", call.getExportParameterList().toXML());

			process = new ShippedProcess("1", "SAP/Inbound.wrf");
			server.dispatchRequest(new IDoc.DocumentList(new IDoc.Document(IDOC)), "0A0B0C0D0E0F");
			assertTrue(process.ran(), "1/SAP/Inbound.wrf did not run for the IDoc");
		} finally {
			server.stop();
		}
	}

	@Test
	void tRFCCallsAndIDocsRunTheirProcessThenTheCommitOrRollbackProcess() throws Exception {
		try (ProcessTestRepository repository = new ProcessTestRepository()) {
			// Four separate files so that RecordingModule keeps apart the inputs and replies of
			// each process.
			String rfc = repository.write("rfc.wrf", ProcessTestRepository.workflow("", RecordingModule.class.getName(), "", false));
			String idoc = repository.write("idoc.wrf", ProcessTestRepository.workflow("", RecordingModule.class.getName(), "", false));
			String commit = repository.write("commit.wrf", ProcessTestRepository.workflow("", RecordingModule.class.getName(), "", false));
			String rollback = repository.write("rollback.wrf", ProcessTestRepository.workflow("", RecordingModule.class.getName(), "", false));
			// Z_RFC waits for its process result. ORDERS05 also waits, and its raw property passes
			// the IDoc on unparsed.
			String methods = repository.write("methods.xml", "<methods>"
					+ method("Z_RFC", "true", repository.name, rfc, "") + method("ORDERS05", "true", repository.name, idoc, "<property Name=\"raw\">true</property>")
					+ "</methods>");
			Properties properties = shippedProperties();
			// Commit and rollback are set as a user id plus a path relative to that user's
			// repository.
			properties.setProperty("jcoserver.function.commit.userId", repository.name);
			properties.setProperty("jcoserver.function.commit.process", path(repository, commit));
			properties.setProperty("jcoserver.function.rollback.userId", repository.name);
			properties.setProperty("jcoserver.function.rollback.process", path(repository, rollback));
			X4JCoServerFactory factory = X4JCoServerFactory.getFactory(iXserv.INSTANCE);
			factory.setProperties(properties);
			SAPJCoServerImpl server = (SAPJCoServerImpl) factory.createServer("x4db:/" + methods, "_1_0");
			server.start();
			try {
				TestLicense.install();
				// The reply is queued before the dispatch because the rfc process answers with it
				// while the call waits for its result.
				RecordingModule.reply(rfc, "<X4SAP><bapicall name=\"Z_RFC\"><output><OUTPUT><STATUS>done</STATUS></OUTPUT></output>"
						+ "<table><TABLES><ITEMS><item><POS>10</POS></item><item><POS>20</POS></item></ITEMS></TABLES></table></bapicall></X4SAP>");
				JCO.Function call = new JCO.Function("Z_RFC", list("<INPUT><ORDER>4711</ORDER></INPUT>"), list("<OUTPUT><STATUS/></OUTPUT>"),
						list("<TABLES><ITEMS/></TABLES>"));
				// A dispatch with a TID runs as tRFC, so the recorded input below carries that TID
				// in the tid attribute.
				server.dispatchRequest(call, "TID-1");
				assertEquals("<X4SAP tid=\"TID-1\"><bapicall name=\"Z_RFC\"><input><INPUT><ORDER>4711</ORDER></INPUT></input><output><OUTPUT><STATUS/>"
						+ "</OUTPUT></output><table><TABLES><ITEMS/></TABLES></table></bapicall></X4SAP>", root(RecordingModule.next(rfc)));
				// the process result fills the exports and tables; then SAP commits
				assertEquals("<OUTPUT><STATUS>done</STATUS></OUTPUT>", call.getExportParameterList().toXML());
				assertEquals("<ITEMS><item><POS>10</POS></item><item><POS>20</POS></item></ITEMS>", call.getTableParameterList().getTable("ITEMS").toXML());
				assertEquals("<TID>TID-1</TID>", root(RecordingModule.next(commit)));

				// a call whose result lacks the export part fails and is rolled back
				RecordingModule.reply(rfc, "<nothing/>");
				// The reply lacks the export part, so the call throws. The rfc process still ran,
				// the rollback process gets TID-2, and the commit process sees nothing within 200
				// ms.
				assertThrows(Exception.class, () -> server.dispatchRequest(new JCO.Function("Z_RFC", null, list("<OUTPUT/>"), null), "TID-2"));
				assertNotNull(RecordingModule.next(rfc));
				assertEquals("<TID>TID-2</TID>", root(RecordingModule.next(rollback)));
				assertNull(RecordingModule.next(commit, 200));

				// an IDoc (raw) in a tid of its own; IDoc transactions have no commit process here
				server.dispatchRequest(new IDoc.DocumentList(new IDoc.Document(IDOC)), "TID-3");
				Element received = DocumentHelper.parseText(RecordingModule.next(idoc)).getRootElement();
				assertEquals("TID-3", received.attributeValue("TID"));
				assertEquals("ORDERS05", received.element("RAW_IDOC").attributeValue("type"));
				assertEquals(IDOC, received.element("RAW_IDOC").getText());

				// a synchronous call has no tid, even while another server holds a checked one
				SAPJCoServerImpl other = (SAPJCoServerImpl) factory.createServer("x4db:/" + methods, "_1_0");
				// onCheckTID marks TID-4 as held by the other server. The call below carries no
				// TID, and its recorded tid attribute must stay empty instead of taking TID-4.
				assertTrue(other.onCheckTID("TID-4"));
				RecordingModule.reply(rfc, "<X4SAP><bapicall name=\"Z_RFC\"><output><OUTPUT/></output></bapicall></X4SAP>");
				server.dispatchRequest(new JCO.Function("Z_RFC", null, list("<OUTPUT/>"), null));
				assertEquals("", DocumentHelper.parseText(RecordingModule.next(rfc)).getRootElement().attributeValue("tid"));
				// Confirming releases TID-4.
				other.onConfirmTID("TID-4");

				// A function with no method entry fails the dispatch.
				assertThrows(Exception.class, () -> server.dispatchRequest(new JCO.Function("Z_UNKNOWN", null, null, null)));
			} finally {
				server.stop();
			}
		}
	}

	/**
	 * The command line X4JCoServerFactory &lt;properties file&gt; in a JVM of its own, whose X4config.xml switches the JCo
	 * server service on: the server boots with the configured servers, then the command starts its own.
	 */
	@Test
	void theBootServiceAndTheCommandLineStartTheConfiguredServers() throws Exception {
		// The config hook turns the jcoserver service on under server/services. The child JVM then
		// runs the factory's main with the shipped properties file.
		try (ChildJvm child = new ChildJvm(root -> root.addElement("server").addElement("services").addElement("jcoserver").setText("true"),
				X4JCoServerFactory.class.getName(), "src/main/repository/0/sap/jco2server.properties")) {
			String started = " changed state from [ STOPPED ] to [ STARTED  LISTENING ]";
			// Four creation lines in total: two from the boot service and two from the command
			// line.
			assertTrue(child.await(l -> l.stream().filter(s -> s.contains("Creating new SAP JCo server ok.")).count() == 4),
					child.output());
			// two servers of the boot service (host 1), two of the command line
			assertTrue(child.lines.stream().anyMatch(s -> s.endsWith("Server X4_JCO2_INBOUND_1_0" + started)), child.output());
			assertTrue(child.lines.stream().anyMatch(s -> s.endsWith("Server X4_JCO2_INBOUND_1_1" + started)), child.output());
			// The command line's own server ends its name in "null" where the boot servers end in
			// a suffix.
			assertTrue(child.lines.stream().anyMatch(s -> s.endsWith("Server X4_JCO2_INBOUNDnull" + started)), child.output());
		}
	}

	/**
	 * Strips the repository name and one separator. With a repository named R, "R/commit.wrf"
	 * becomes "commit.wrf".
	 */
	private static String path(ProcessTestRepository repository, String process) {
		return process.substring(repository.name.length() + 1);
	}

	private static String method(String name, String wait, String user, String process, String properties) {
		// The workflowname property is the process path minus the user prefix. Extra properties
		// are added to the method entry unchanged.
		return "<method><name>" + name + "</name><class>" + de.lanritro.integration.sapjcoserver.requesthandlers.WorkflowStarter.class.getName()
				+ "</class><wait_for_result>" + wait + "</wait_for_result><properties><property Name=\"userID\">" + user + "</property>"
				+ "<property Name=\"workflowname\">" + process.substring(user.length() + 1) + "</property>" + properties + "</properties></method>";
	}

	private static String root(String xml) throws Exception {
		// RecordingModule.next gives null when nothing was recorded, so a missing run fails here.
		assertNotNull(xml);
		// Whitespace between tags is removed before parsing, so the comparison ignores formatting
		// and any XML declaration.
		return DocumentHelper.parseText(xml.replaceAll(">\\s+<", "><")).getRootElement().asXML();
	}
}
