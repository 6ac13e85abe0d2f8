/*
 * Runs SAP JCo3 RFC listeners that turn incoming function calls into process runs.
 * initJco3Environment must come first: it registers the shared destination and server data
 * providers and stores the server's jco properties. getServer then wraps the JCoServer of that
 * name, and initJco3Server reads the method definitions and installs the call and tid handlers
 * before start. Each call passes through CallHandlerFactory to handle, which builds the call
 * document and then either starts the process or runs it and copies its result back into the
 * function. tRFC tids are tracked in one static map.
 */
package de.lanritro.integration.sapjco3server;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.ServerDataEventListener;
import com.sap.conn.jco.ext.ServerDataProvider;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerFactory;
import com.sap.conn.jco.server.JCoServerFunctionHandler;
import com.sap.conn.jco.server.JCoServerFunctionHandlerFactory;
import com.sap.conn.jco.server.JCoServerState;
import com.sap.conn.jco.server.JCoServerTIDHandler;

import de.lanritro.integration.server.api.Result;
import de.lanritro.integration.server.api.i_iXjava;
import de.lanritro.integration.server.iXserv;
import de.lanritro.integration.util.StringUtils;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.sap.SAPDestinationDataProvider;
import de.lanritro.integration.util.sap.SAPUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One SAP JCo3 RFC server (listener) of the SAP starter, named by its program id. Each function
 * the method definitions name starts a process: the call is passed as X4SAP document (see
 * SAPUtils.createBapiCallDocument). When the method waits for the result, the process result (an
 * X4SAP document of the same shape) fills the export and table parameters; otherwise the process
 * is only started.
 * <p>
 * Method definitions: {@code <methods><method><name>Z_FUNC</name><wait_for_result>true</wait_for_result>
 * <properties><property Name="userID">user</property><property Name="workflowname">process</property>
 * </properties></method>...</methods>}
 */
public class JCo3Server {

	private static final Logger LOGGER = LoggerFactory.getLogger(JCo3Server.class);

	private static final String USER_ID = "userID";
	private static final String WORKFLOWNAME = "workflowname";

	/**
	 * Registered with JCo only once, so the properties of every server must go through this one
	 * instance.
	 */
	private static final ServerData SERVER_DATA = new ServerData();

	/** The wrapper of each server name, replaced when JCo gives a new server instance. */
	private static final Map<String, JCo3Server> SERVERS = new HashMap<>();

	/**
	 * tRFC transaction states by tid, shared by all servers of the JVM: 0 executing, 3 committed,
	 * -1 rolled back. A confirmed tid is removed.
	 */
	private static final Map<String, Integer> TID_STATES = new ConcurrentHashMap<>();

	private final String serverName;
	private final JCoServer server;
	/**
	 * initJco3Server replaces this map as a whole. It is volatile so that JCo threads calling
	 * getCallHandler see the new map without locking. Until the first init it is empty, so every
	 * function is unknown to the server.
	 */
	private volatile Map<String, MethodDefinition> methods = new HashMap<>();
	private volatile boolean replaceEscapedControlChars;

	private JCo3Server(String serverName, JCoServer server) {
		this.serverName = serverName;
		this.server = server;
	}

	/**
	 * Registers the destination and server data providers with JCo (once) and passes them the
	 * JCo properties (keys jco.* and idoc.jco.*) of the server. The repository destination of the
	 * server is jco.server.repository_destination, or else the server name.
	 */
	public static synchronized void initJco3Environment(String serverName, Properties properties) {
		// These checks stop a second server from registering the providers again. The method is
		// synchronized so that two servers starting at the same time cannot both pass a check.
		if (!Environment.isDestinationDataProviderRegistered()) {
			Environment.registerDestinationDataProvider(SAPDestinationDataProvider.PROVIDER);
		}
		if (!Environment.isServerDataProviderRegistered()) {
			Environment.registerServerDataProvider(SERVER_DATA);
		}
		Properties jcoProperties = SAPDestinationDataProvider.readJCOProperties(properties);
		String destination = jcoProperties.getProperty(ServerDataProvider.JCO_REP_DEST);
		// Example: for server "ZLISTENER" without jco.server.repository_destination, the
		// destination becomes "ZLISTENER". That value is written back, so the server properties
		// name the same destination whose properties are registered next.
		if (destination == null) {
			destination = serverName;
			jcoProperties.setProperty(ServerDataProvider.JCO_REP_DEST, destination);
		}
		// The destination and the server share the same Properties object. Storing the server
		// properties also notifies JCo through the event listener, once JCo has set one.
		SAPDestinationDataProvider.PROVIDER.setDestinationProperties(destination, jcoProperties);
		SERVER_DATA.setServerProperties(serverName, jcoProperties);
	}

	/**
	 * The server of the name; the same object as long as JCo keeps the same server instance.
	 */
	public static synchronized JCo3Server getServer(String serverName) throws JCoException {
		JCoServer jcoServer = JCoServerFactory.getServer(serverName);
		JCo3Server server = SERVERS.get(serverName);
		// The wrapper is reused only while JCo returns the same JCoServer object. Otherwise a new
		// wrapper, with no method definitions and no handlers, replaces it, and initJco3Server
		// must run again on it before any call is served.
		if (server == null || server.server != jcoServer) {
			server = new JCo3Server(serverName, jcoServer);
			SERVERS.put(serverName, server);
		}
		return server;
	}

	/**
	 * Reads the method definitions (optionally through the stream handler class) and installs the
	 * call and transaction handlers.
	 */
	public void initJco3Server(String methodsURL, String streamHandlerClassName, boolean replaceEscapedControlChars) throws Exception {
		// The definitions are collected in a new map and assigned only at the end, so a read or
		// parse error leaves the previous definitions in place.
		Map<String, MethodDefinition> definitions = new HashMap<>();
		InputStream stream = SAPUtils.getStreamForUrl(methodsURL, getClass().getClassLoader());
		if (stream == null) {
			throw new IllegalArgumentException("Method definitions not found: " + methodsURL);
		}
		Document doc;
		try (InputStream wrapped = SAPUtils.wrapStream(stream, streamHandlerClassName)) {
			doc = DOM4jUtils.readDocument(wrapped);
		} finally {
			stream.close();
		}
		for (Element method : DOM4jUtils.elements(doc.getRootElement(), "method")) {
			Map<String, String> settings = new HashMap<>();
			Element properties = method.element("properties");
			if (properties != null) {
				for (Element property : DOM4jUtils.elements(properties, "property")) {
					// If a property Name repeats, the last value is kept.
					settings.put(property.attributeValue("Name"), property.getTextTrim());
				}
			}
			String name = method.elementTextTrim("name");
			// Only the text "true", in any letter case, turns waiting on. A missing
			// wait_for_result element gives null and therefore false, so that process is only
			// started. A repeated method name replaces the earlier definition.
			definitions.put(name, new MethodDefinition("true".equalsIgnoreCase(method.elementTextTrim("wait_for_result")), settings));
			LOGGER.debug("Server " + serverName + " offers function " + name);
		}
		// Assigned before the handlers are installed, so the first call that reaches the new
		// factory already finds the definitions.
		this.methods = definitions;
		this.replaceEscapedControlChars = replaceEscapedControlChars;
		server.setCallHandlerFactory(new CallHandlerFactory());
		server.setTIDHandler(new TIDHandler());
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop();
	}

	public boolean isAlive() {
		return server.getState() == JCoServerState.ALIVE;
	}

	public boolean isStartingOrAlive() {
		JCoServerState state = server.getState();
		return state == JCoServerState.STARTED || state == JCoServerState.ALIVE;
	}

	public boolean isStopped() {
		return server.getState() == JCoServerState.STOPPED;
	}

	private static class MethodDefinition {
		final boolean waitForResult;
		final Map<String, String> settings;

		MethodDefinition(boolean waitForResult, Map<String, String> settings) {
			this.waitForResult = waitForResult;
			this.settings = settings;
		}
	}

	/** Offers the functions of the method definitions; others are unknown to the server. */
	private class CallHandlerFactory implements JCoServerFunctionHandlerFactory {
		@Override
		public JCoServerFunctionHandler getCallHandler(JCoServerContext serverCtx, String functionName) {
			// The lookup runs on every call against the current map, so definitions from a later
			// initJco3Server apply to the next call. A null return tells JCo that this server does
			// not handle the function.
			MethodDefinition method = methods.get(functionName);
			return method == null ? null : (ctx, function) -> handle(method, ctx, function);
		}

		@Override
		public void sessionClosed(JCoServerContext serverCtx, String message, boolean error) {
			// no session state is kept
		}
	}

	private void handle(MethodDefinition method, JCoServerContext serverCtx, JCoFunction function) throws AbapException {
		String userID = method.settings.get(USER_ID);
		String workflowname = method.settings.get(WORKFLOWNAME);
		// Both settings are needed for waiting and non-waiting calls alike. If either is missing,
		// the call fails with the ABAP exception key X4_NOT_CONFIGURED before any process is
		// touched.
		if (StringUtils.isEmptyTrim(userID) || StringUtils.isEmptyTrim(workflowname)) {
			LOGGER.error("Missing userID or process for function " + function.getName());
			throw new AbapException("X4_NOT_CONFIGURED", "Missing userID or process for function " + function.getName());
		}
		LOGGER.info("Incoming function: [" + function.getName() + "] on server " + serverName);
		i_iXjava ixserv = iXserv.INSTANCE;
		try {
			// The call document carries the tid of the server context and the server name, and it
			// is passed to the process as XML text.
			String call = SAPUtils.createBapiCallDocument(serverCtx.getTID(), serverName, function, replaceEscapedControlChars).asXML();
			if (!method.waitForResult) {
				// The process id returned here is not used, and the export and table parameters
				// stay as SAP sent them.
				ixserv.startWorkflow(userID, workflowname, null, call);
				return;
			}
			Result result = ixserv.executeWorkflow(userID, workflowname, null, call);
			// A negative status is a failure; the result text becomes the message of the ABAP exception.
			if (result.getNumStatus() < 0) {
				// Result gives -1 also when its status could not be read, for example a status
				// document without To/Status. Such runs therefore fail here as well.
				throw new AbapException("X4_PROCESS_FAILED", result.getResultAsX4Document().getAsString());
			}
			// The result must have the shape of the call document: a bapicall element below the
			// root, with output and table children. Without bapicall, the export and table
			// parameters are left unchanged.
			Element bapiCall = result.getResultAsX4Document().getAsDocument().getRootElement().element("bapicall");
			if (bapiCall != null && function.getExportParameterList() != null) {
				SAPUtils.readOutputParametersFromXML(function.getExportParameterList(), bapiCall.element("output"));
			}
			if (bapiCall != null && function.getTableParameterList() != null) {
				SAPUtils.readTableParametersFromXML(function.getTableParameterList(), bapiCall.element("table"));
			}
		} catch (AbapException e) {
			// Rethrown as it is, so X4_PROCESS_FAILED reaches the caller instead of being wrapped
			// as X4_ERROR by the catch below.
			throw e;
		} catch (Exception e) {
			LOGGER.error("Function " + function.getName() + " failed", e);
			// Any other failure, including licence and remote exceptions from the process start,
			// becomes X4_ERROR with the exception message as its text. The stack trace goes only
			// to the log.
			throw new AbapException("X4_ERROR", e.getMessage());
		}
	}

	/**
	 * Accepts a tid that is unknown or rolled back, so a rolled-back transaction can be delivered
	 * again; a tid in progress or committed is refused.
	 */
	private static class TIDHandler implements JCoServerTIDHandler {
		@Override
		public boolean checkTID(JCoServerContext serverCtx, String tid) {
			// Example: a tid T seen for the first time gets state 0 and is accepted. After commit
			// its state is 3, and a second delivery of T is refused. After rollback its state is
			// -1, and T is accepted again. confirmTID removes T, after which T counts as unknown.
			Integer state = TID_STATES.get(tid);
			if (state == null || state == -1) {
				TID_STATES.put(tid, 0);
				return true;
			}
			return false;
		}

		@Override
		public void confirmTID(JCoServerContext serverCtx, String tid) {
			TID_STATES.remove(tid);
		}

		@Override
		public void commit(JCoServerContext serverCtx, String tid) {
			TID_STATES.put(tid, 3);
		}

		@Override
		public void rollback(JCoServerContext serverCtx, String tid) {
			TID_STATES.put(tid, -1);
		}
	}

	/** Server properties by server name for JCo. */
	private static class ServerData implements ServerDataProvider {
		/**
		 * Written under the static lock of initJco3Environment and read by JCo through
		 * getServerProperties.
		 */
		private final Map<String, Properties> servers = new ConcurrentHashMap<>();
		private ServerDataEventListener eventListener;

		@Override
		public Properties getServerProperties(String serverName) {
			return servers.get(serverName);
		}

		@Override
		public void setServerDataEventListener(ServerDataEventListener eventListener) {
			this.eventListener = eventListener;
		}

		@Override
		public boolean supportsEvents() {
			return true;
		}

		void setServerProperties(String serverName, Properties properties) {
			servers.put(serverName, properties);
			if (eventListener != null) {
				eventListener.updated(serverName);
			}
		}
	}
}
