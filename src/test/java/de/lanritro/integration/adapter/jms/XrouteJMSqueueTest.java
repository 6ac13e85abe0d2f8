/*
 * Tests run the JMSqueue adapter end to end: mostly through generated workflow processes, and once
 * each through XrouteJMSqueue and AdapterImpl called directly. One in-memory broker serves the
 * whole class. Each test gets a fresh repository whose jms.fa binds the JNDI name x4queue to a
 * queue with a random name, so messages left by one test never reach another. process() chains the
 * given actions between a Start and a Stop action. xroute() and action() turn name/value pairs
 * into Parameter elements, and run() executes the process through iXserv against the test's
 * repository.
 */
package de.lanritro.integration.adapter.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.adapter.XrouteJMSqueue;
import de.lanritro.integration.adapter.util.common.Action;
import de.lanritro.integration.adapter.util.common.AdapterException;
import de.lanritro.integration.adapter.util.common.StatusHolder;
import de.lanritro.integration.server.ProcessTestRepository;
import de.lanritro.integration.server.api.Result;
import de.lanritro.integration.server.iXserv;
import de.lanritro.integration.server.license.TestLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.activemq.broker.BrokerService;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Xroute with transfer type JMSqueue in processes, against an ActiveMQ broker embedded in the test JVM (in-VM
 * transport, not persistent). The adapter configuration (.fa, the action's "route") names the JNDI environment of
 * ActiveMQ's naming factory, its connection factory and a queue; each action connects, works and disconnects.
 */
class XrouteJMSqueueTest {

	private static final String BROKER = "x4test";
	private static BrokerService broker;

	private ProcessTestRepository repository;
	private String queue;

	@BeforeAll
	static void startBroker() throws Exception {
		// Reading iXserv.INSTANCE forces the server class to initialise before the broker starts;
		// the returned class is not used.
		iXserv.INSTANCE.getClass();
		broker = new BrokerService();
		broker.setBrokerName(BROKER);
		// Without persistence and JMX the broker keeps messages only in memory, so nothing
		// survives the test run.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();
		broker.waitUntilStarted();
	}

	@AfterAll
	static void stopBroker() throws Exception {
		broker.stop();
		broker.waitUntilStopped();
	}

	@BeforeEach
	void route() throws Exception {
		repository = new ProcessTestRepository();
		// Must be set before jndiProperties() runs below, because that string binds x4queue to
		// this queue.
		queue = "X4.TEST." + UUID.randomUUID();
		// The timeout of 2000 here applies unless an action passes its own, as the empty-queue
		// test does with 200.
		repository.write("jms.fa", "<adapter type=\"JMSqueue\"><properties>"
				+ "<property name=\"JNDIProperties\" value=\"" + jndiProperties() + "\"/>"
				+ "<property name=\"connection_factory\" value=\"ConnectionFactory\"/>"
				+ "<property name=\"object_name\" value=\"x4queue\"/>"
				+ "<property name=\"approach\" value=\"queue\"/>"
				+ "<property name=\"timeout\" value=\"2000\"/>"
				+ "</properties></adapter>");
		TestLicense.install();
	}

	@AfterEach
	void removeRoute() {
		TestLicense.remove();
		repository.close();
	}

	@Test
	void aProcessSendsListsAndReceivesAMessage() throws Exception {
		// Actions 1 to 5 run in order: send, store the send result under "sent", list as XML,
		// store that under "listed", then receive the message.
		String actions = xroute(1, "send") + xcontext(2, "sent") + xroute(3, "list", "toXML", "true") + xcontext(4, "listed")
				+ xroute(5, "receive");
		Map<String, Object> context = new HashMap<>();

		Result result = run(process(actions, 6), context, "<order><id>1</id></order>");

		// The process result is the receive's output, which is the plain body that was sent.
		assertEquals("<order><id>1</id></order>", result.getResult().getAsString());
		// Send answers with an ids document holding one JMS message id per sent message.
		String id = document(context.get("sent")).valueOf("/ids/id");
		assertTrue(id.startsWith("ID:"), id);
		Document listed = document(context.get("listed"));
		assertEquals(id, listed.valueOf("/messages/message[@type='text']/headers/header[name='JMSMessageID']/value"));
		assertEquals("<order><id>1</id></order>", listed.valueOf("/messages/message/body"));
		// The receive consumed the only message, so a later list without toXML reports a count of
		// 0.
		assertEquals("0", document(run(process(xroute(1, "list"), 2), new HashMap<>(), "<x/>").getResult()).valueOf("/count"));
	}

	@Test
	void messagesAndHeadersFromTheInputAreSentInOrder() throws Exception {
		// Two messages: a text message with a JMSCorrelationID header, then one of type bytes.
		String messages = "<messages><message><headers><header><name>JMSCorrelationID</name><value>c-1</value></header></headers>"
				+ "<body>one</body></message><message type=\"bytes\"><body>two</body></message></messages>";

		// With headers_from_XML the send splits the input into its message elements and sets their
		// headers, giving two ids.
		Result sent = run(process(xroute(1, "send", "headers_from_XML", "true"), 2), new HashMap<>(), messages);
		assertEquals(2, document(sent.getResult()).selectNodes("/ids/id").size());

		// The first receive must return the first message sent, with its header and its text type.
		Document first = document(run(process(xroute(1, "receive", "toXML", "true"), 2), new HashMap<>(), "<x/>").getResult());
		assertEquals("c-1", first.valueOf("//header[name='JMSCorrelationID']/value"));
		assertEquals("one", first.valueOf("/messages/message[@type='text']/body"));
		Result second = run(process(xroute(1, "receive"), 2), new HashMap<>(), "<x/>");
		assertEquals("two", second.getResult().getAsString());
	}

	@Test
	void anEmptyQueueEndsTheReceiveAfterTheTimeoutAndAMissingNameFailsTheAction() throws Exception {
		// With a timeout of 200 the receive on the empty queue returns instead of blocking, and
		// the status stays non-negative.
		Result empty = run(process(xroute(1, "receive", "timeout", "200"), 2), new HashMap<>(), "<x/>");
		assertTrue(empty.getNumStatus() >= 0, "status " + empty.getNumStatus());

		// A blank object_name gives status -1, and the list below shows that nothing reached the
		// queue.
		Result failed = run(process(xroute(1, "send", "object_name", " "), 2), new HashMap<>(), "<x/>");
		assertEquals(-1, failed.getNumStatus());
		List<Node> ids = document(run(process(xroute(1, "list", "toXML", "true"), 2), new HashMap<>(), "<x/>").getResult())
				.selectNodes("//message");
		assertTrue(ids.isEmpty());
	}

	@Test
	void oneConnectorSendsTheInputOfEachCall() throws Exception {
		// One connector instance serves both calls, so each call must send its own input and not
		// the first one's.
		XrouteJMSqueue connector = new XrouteJMSqueue();
		for (String order : new String[] { "<order>1</order>", "<order>2</order>" }) {
			Map<String, Object> parameters = parameters("send");
			// The parameter map is rebuilt for each call, and the input goes in as an X4Document.
			parameters.put("input", X4DocumentFactory.createX4Document(order, "UTF-8", null));
			connector.execute(parameters);
			assertEquals(1, connector.getStatus());
		}
		assertEquals("2", document(run(process(xroute(1, "list"), 2), new HashMap<>(), "<x/>").getResult()).valueOf("/count"));
	}

	@Test
	void aCommitThatFailsIsReported() throws Exception {
		// Connects outside any process, using the same settings that jms.fa holds.
		AdapterImpl adapter = new AdapterImpl();
		adapter.connect(Action.SEND, parameters("send"), new StatusHolder());
		// the session is not transacted, so the broker refuses the commit
		assertThrows(AdapterException.class, adapter::commit);
	}

	/**
	 * Copied into a HashMap because Map.of is immutable and callers add "input".
	 */
	private Map<String, Object> parameters(String action) {
		return new HashMap<>(Map.of("JNDIProperties", jndiProperties(), "connection_factory", "ConnectionFactory", "object_name", "x4queue",
				"approach", "queue", "action", action));
	}

	/**
	 * create=false attaches to the broker started in startBroker instead of starting a new one,
	 * and queue.x4queue binds the JNDI name to this test's queue.
	 */
	private String jndiProperties() {
		return "java.naming.factory.initial=org.apache.activemq.jndi.ActiveMQInitialContextFactory;java.naming.provider.url=vm://" + BROKER
				+ "?create=false;queue.x4queue=" + queue;
	}

	private Result run(String process, Map<String, Object> context, String input) throws Exception {
		return iXserv.INSTANCE.executeWorkflow(repository.name, process, context, input);
	}

	private static Document document(Object x4document) throws Exception {
		// Throws ClassCastException unless the value is an X4Document.
		return DocumentHelper.parseText(((X4Document) x4document).getAsString());
	}

	/**
	 * Transitions go from i-1 to i for i = 1..stop, so the actions must be numbered 1 to stop-1
	 * with no gaps. With stop 2 this gives 0→1 and 1→2.
	 */
	private String process(String actions, int stop) {
		String transitions = "";
		for (int i = 1; i <= stop; i++) {
			transitions += "<Transition id=\"" + i + "\"><From action=\"" + (i - 1) + "\"/><To action=\"" + i + "\"/></Transition>";
		}
		// A random name keeps processes apart when one test writes several of them.
		String name = "p" + UUID.randomUUID().toString().substring(0, 8) + ".wrf";
		repository.write(name, "<Workflow stop=\"true\" stopOnError=\"true\"><Actions>" + action(0, "Start") + actions + action(stop, "Stop")
				+ "</Actions><Transitions>" + transitions + "</Transitions></Workflow>");
		return "P/" + name;
	}

	/**
	 * route and action come first, and any extra name/value pairs follow them as further
	 * parameters.
	 */
	private String xroute(int id, String action, String... parameters) {
		String[] all = new String[parameters.length + 4];
		all[0] = "route";
		all[1] = "P/jms.fa";
		all[2] = "action";
		all[3] = action;
		System.arraycopy(parameters, 0, all, 4, parameters.length);
		return action(id, "Xroute", all);
	}

	private static String xcontext(int id, String key) {
		// Stores the previous action's result in the context map under key, where the test reads
		// it after the run.
		return action(id, "Xcontext", "action", "put", "key", key);
	}

	/**
	 * Parameters are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException.
	 * Parameter ids start at 1: p = 0 gives 1, p = 2 gives 2.
	 */
	private static String action(int id, String module, String... parameters) {
		StringBuilder xml = new StringBuilder("<Action id=\"" + id + "\"><Module>" + module + "</Module><Label>a" + id + "</Label><Parameters>");
		for (int p = 0; p < parameters.length; p += 2) {
			xml.append("<Parameter id=\"" + (p / 2 + 1) + "\"><name>" + parameters[p] + "</name><value>" + parameters[p + 1] + "</value></Parameter>");
		}
		return xml.append("</Parameters></Action>").toString();
	}
}
