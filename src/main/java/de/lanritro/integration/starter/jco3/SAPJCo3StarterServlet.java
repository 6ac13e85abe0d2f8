/*
 * Starts and manages SAP JCo3 server listeners from the saplistener.xml configuration. init
 * registers the JMX bean and calls startListeners, which reads and validates the config through
 * the inherited parseXml, turns each listener element into a ListenerConfig and starts one
 * JCo3Server per config. Servers are kept in the servers map keyed by their jco.server.progid, and
 * stopListeners, the active count and the reload wait all read that map. A reload stops every
 * server, polls up to five seconds for them to stop and then runs the start path again. Startup
 * errors are logged rather than thrown, so one bad listener does not stop the others or the
 * servlet.
 */
package de.lanritro.integration.starter.jco3;

import de.lanritro.integration.sapjco3server.JCo3Server;
import de.lanritro.integration.starter.StarterServlet;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.sap.SAPUtils;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;

import javax.servlet.ServletException;

import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.LoggerFactory;

/**
 * listener config is read from saplistener.xml
 */
public class SAPJCo3StarterServlet extends
        StarterServlet<SAPJCo3StarterServlet.ListenerConfig> {

    private final static String SAPLISTENER_XML = "saplistener.xml";
    private final static String SAPLISTENER_XSD = "de/lanritro/integration/starter/jco3/saplistener.xsd";
    private static final long serialVersionUID = 4919337508293437579L;
    /**
     * Upper bound on how long reloadSAPConfig waits for servers to report stopped; at a 100 ms
     * poll interval that is about 50 checks.
     */
    private static final long WAIT_ON_RELOAD_IN_MS = 5_000L;

    // servers by their program id
    final private Map<String, JCo3Server> servers = new HashMap<>();

    private SAPJCo3StarterJMX jmx = null;

    static {
        // parseXml falls back to its own logger and logs a warning only while this static field is
        // null, so setting it here avoids that warning.
        logger = LoggerFactory.getLogger(SAPJCo3StarterServlet.class);
    }

    @Override
    public void init() throws ServletException {
        jmx = new SAPJCo3StarterJMX(this);
        jmx.register();
        // startListeners catches and logs its own exceptions, so a missing or invalid
        // configuration does not make init fail.
        startListeners();
    }

    @Override
    public void destroy() {
        stopListeners();
        // stopListeners only requests the stop and does not wait for the servers to reach the
        // stopped state.
        jmx.unregister();
    }

    public Integer getNrActiveListeners() {
        // Stopped servers stay in the map, so this counts only entries whose isAlive is true, not
        // the map size.
        return (int) servers.values().stream().filter(JCo3Server::isAlive).count();
    }

    /**
     * method for JMX to tell the Servlet to reload the config this method is
     * hot-capable: treat it as such!
     *
     * @return always true
     */
    public Boolean reloadSAPConfig() {
        stopListeners();
        // The wait result is ignored: after the timeout startListeners runs anyway, and
        // startListener leaves alone any server still starting or alive.
        waitForListenersStopped(WAIT_ON_RELOAD_IN_MS);
        startListeners();
        return true;
    }

    /**
     * start one listener as specified in config
     *
     * @param config
     *            the data to start
     */
    private void startListener(final ListenerConfig config) {
        if (logger.isInfoEnabled()) {
            logger.info("Starting JCo3 Listener with settings at ");
            logger.info("serverSettings:            " + config.serverURL);
            logger.info("methodDefinitions:         " + config.methodsURL);
            logger.info("decryption:                "
                    + config.streamHandlerClassName);
            logger.info("replaceEscapedControlChars:"
                    + config.replaceEscapedControlChars);
        }

        try {
            Properties jcoServerProps = SAPUtils.retrieveSAPProperties(config.serverURL, getClass().getClassLoader(),
                    config.streamHandlerClassName);
            // The program id is both the key into servers and the name under which the JCo
            // environment and server are looked up.
            final String serverName = jcoServerProps.getProperty("jco.server.progid");

            JCo3Server.initJco3Environment(serverName, jcoServerProps);
            JCo3Server server = JCo3Server.getServer(serverName);

            // in case server is a new instance, try to stop the existing
            // server
            if (!server.equals(servers.get(serverName))) {
                // When no entry exists yet, servers.get returns null and the stop call inside
                // stopExistingServer fails; that exception is caught there and only logged at
                // debug level.
                stopExistingServer(serverName);
            }

            servers.put(serverName, server);

            // A server that is already starting or alive keeps its current method definitions;
            // only an idle server is initialised with this config and started.
            if (!server.isStartingOrAlive()) {
                server.initJco3Server(config.methodsURL,
                        config.streamHandlerClassName, config.replaceEscapedControlChars);
                logger.info("Starting server " + serverName);
                server.start();
            }
        } catch (NoClassDefFoundError ncdfe) {
            logger.warn("Class definition missing for " + ncdfe.getMessage());
            logger.warn("Make sure the SAP JCo3 jars are on the classpath");
            // don't throw the exception
        } catch (Exception e) {
            logger.error("JCo server start failed with Exception", e);
            // don't throw the exception
        }
    }

    private void stopExistingServer(String serverName) {
        try {
            servers.get(serverName).stop();
        } catch (Exception e) {
            logger.debug("Existing server was already stopped.", e);
        }
    }

    /**
     * Stop listeners if they exist. JMX method
     */
    void stopListeners() {
        if (! servers.isEmpty()) {
            servers.values().forEach(server -> server.stop());
        }
    }

    /**
     * Check if all listeners are stopped or not.
     */
    private boolean areListenersStopped() {
        // allMatch on an empty map is true, so with no servers the wait returns at once.
        return servers.values().stream().allMatch(server -> server.isStopped());
    }

    /**
     * Blocking way to wait for listeners to stop.
     *
     * @param timeout timeout in milliseconds
     * @return 'true' if all listeners are stopped, otherwise (aka timeout) false
     */
    private boolean waitForListenersStopped(long timeout) {
        Instant start = Instant.now();

        boolean areListenersStopped = areListenersStopped();

        // A timeout of zero or less means the loop waits until all servers are stopped, however
        // long that takes.
        Supplier<Boolean> continueWait = () -> (timeout <= 0) || (Duration.between(start, Instant.now()).toMillis() < timeout);

        while (!areListenersStopped && continueWait.get()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and the last checked state is returned.
                break;
            }
            areListenersStopped = areListenersStopped();
        }
        return areListenersStopped;
    }

    /**
     * Config drive the start of listeners. Any info that is erroneous plain
     * skips that one listener
     *
     * JMX method
     */
    void startListeners() {
        try {
            // parseXml returns null when no configuration exists, and parseConfig then gives an
            // empty list, so nothing is started.
            List<ListenerConfig> l = parseConfig(parseXml(SAPLISTENER_XML, SAPLISTENER_XSD));
            if (logger.isInfoEnabled()) {
                if (l.isEmpty()) {
                    logger.info("No SAP listeners found.");
                }
            }
            l.forEach(c -> startListener(c));
        } catch (Exception e) {
            logger.error("Error during startup of listeners", e);
        }
    }

    @Override
    protected List<ListenerConfig> parseConfig(Document doc) {
        List<ListenerConfig> configs = new ArrayList<ListenerConfig>();
        if (doc != null) {
			// create the list of configs
            Element root = doc.getRootElement();
            // Each child of the root element is one listener; the two URL elements are read
            // directly, while streamHandlerClass and replaceEscapedControlChars are optional.
            for (Element el : DOM4jUtils.elements(root)) {
                String pUrl = el.element("serverPropertiesURL").getText();
                String mUrl = el.element("methodDefinitionsURL").getText();
                String sHandler = (el.element("streamHandlerClass") != null) ? el.element("streamHandlerClass").getText() : null;
                boolean replaceEscapedControlChars = false;
                {
                    Element replaceEscapedControlCharsElement = el.element("replaceEscapedControlChars");
                    if (replaceEscapedControlCharsElement != null) {
                        // Only the text "true", in any letter case, enables the flag; anything
                        // else, such as "yes", leaves it false.
                        replaceEscapedControlChars = Boolean.parseBoolean(replaceEscapedControlCharsElement.getTextTrim());
                    }
                }
                // Entries whose server or method URL is empty or only whitespace are skipped
                // without a log message; the URLs that pass are stored untrimmed.
                if (pUrl == null || pUrl.trim().length() <= 0 || mUrl == null || mUrl.trim().length() <= 0) {
					// skip invalid urls ...
                    continue;
                }
                configs.add(new ListenerConfig(pUrl, mUrl, sHandler, replaceEscapedControlChars));
            }
        }
        return configs;
    }

    static class ListenerConfig {
        String serverURL = null;
        String methodsURL = null;
        String streamHandlerClassName = null;
        final boolean replaceEscapedControlChars;

        ListenerConfig(String sUrl, String mUrl, String streamHandler, boolean replaceEscapedControlChars) {
            serverURL = sUrl;
            methodsURL = mUrl;
            // Only the stream handler class name is trimmed, so surrounding whitespace in the XML
            // does not break the class lookup.
            this.streamHandlerClassName = (streamHandler != null) ? streamHandler.trim() : null;
            this.replaceEscapedControlChars = replaceEscapedControlChars;
        }
    }
}
