/*
 * Listens on a TCP port, accepts connections and runs each one through its own handler chain on
 * the shared executor. The constructor validates the properties and fixes the port and the
 * stylesheet order; run opens the socket and loops on accept. stop closes the listening socket and
 * every tracked client socket, which ends both the accept loop and the workers' reads. Each
 * connection gets a fresh packager, filters, XSLT pipeline and X4ProcessHandler, so no stateful
 * handler is shared between connections.
 */
package de.lanritro.integration.starter.nagios;

import de.lanritro.integration.repository.DocumentNotFoundException;
import de.lanritro.x4.server.project.repository.GlobalAccess;
import de.lanritro.x4.server.project.repository.internal.beans.X4dbRelativeFilePath;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server that listens for nagios and handles the data.
 * 
 * This is the main class of the nagios integration into X4. The server listens on the configured port
 * and starts a worker for each connection. The worker packs the incoming data, converts it to XML,
 * filters and transforms it and passes it to the configured X4 process.
 * 
 */
public class Server implements Runnable {

    /**
     * In this class only the constructor throws it, when checkIfValid fails.
     */
    public class InvalidConfigurationException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(Server.class);

    private final ExecutorService manager;

    private final Properties configuration;

    private final int port;

    /**
     * Holds the stylesheet values in the order they are applied, sorted by the number after
     * "xsl_".
     */
    private final List<String> xsls;

    /**
     * The field is volatile because run sets it on a pool thread while stop is called from the
     * servlet's thread.
     */
    private volatile Optional<ServerSocket> serverSocket = Optional.empty();

    /**
     * The set is concurrent because accept adds to it, worker tasks remove from it on pool
     * threads, and stop iterates it from another thread.
     */
    private Set<Socket> clientSockets = ConcurrentHashMap.newKeySet();

    /**
     * Instantiates the server object with the given configuration and the executor used for worker tasks.
     * 
     * @param configuration
     *            The configuration for this application.
     * @param manager
     *            The executor for the worker tasks (one task per connection).
     * @throws InvalidConfigurationException
     *             if the configuration does not contain the information needed for the server.
     */
    public Server(final Properties configuration, final ExecutorService manager) throws InvalidConfigurationException {

        // checkIfValid has ensured that "port" is present and all digits before it is parsed
        // below.
        if (checkIfValid(configuration)) {
            LOGGER.info("Configuration check done: Configuration file OK.");

            this.configuration = configuration;
            this.port = Integer.parseInt(configuration.getProperty("port", "5668"));
            this.xsls = createSortedStylesheetList(configuration);
            this.manager = manager;
        } else {
            LOGGER.error("Configuration check done: Fatal error detected in configuration file!");
            throw new InvalidConfigurationException();
        }
    }

    @Override
    public void run() {
        // Guards against running the same instance twice while its socket is still bound; after
        // stop the field is empty again.
        if (serverSocket.isPresent() && serverSocket.get().isBound()) {
            throw new RuntimeException("Server is already running.");
        } else {
            LOGGER.info("Starting application...");
            startServerSocket(port, xsls, configuration);
        }
    }

    public void stop() {
        if (serverSocket.isPresent()) {
            try {
                // Closing makes a blocked accept throw, and the loop in startServerSocket then
                // sees the socket closed and ends.
                serverSocket.get().close();
            } catch (final IOException e) {
                LOGGER.warn("Failed to close server socket.", e);
            }
            serverSocket = Optional.empty();
            // Closing the client sockets ends the blocked reads in the workers, whose tasks then
            // remove and close their socket again.
            clientSockets.forEach(Server::close);
            clientSockets.clear();
        }
    }

    private static void close(final Socket socket) {
        try {
            socket.close();
        } catch (final IOException e) {
            LOGGER.warn("Failed to close client socket.", e);
        }
    }

    private void startServerSocket(final int port, final List<String> xsls, final Properties config) {
        LOGGER.info("Starting ServerSocket...");
        LOGGER.info("Waiting for connection on Port " + port + "... ");

        /**
         * Open ServerSocket and start listening
         */
        try {
            final ServerSocket listeningSocket = new ServerSocket(port);
            // The socket is published before the loop so that stop, called from another thread,
            // can close it.
            serverSocket = Optional.of(listeningSocket);
            /**
             * Handle Connections with Workers
             */
            while (!listeningSocket.isClosed()) {
                try {
                    final Socket clientSocket = listeningSocket.accept();
                    clientSockets.add(clientSocket);
                    LOGGER.info("Connection established, starting worker.");

                    // Each connection gets a new end handler, built from the same properties.
                    XmlDocumentHandler end = new X4ProcessHandler(config);
                    startWorker(clientSocket, xsls, end);

                } catch (final IOException e) {
                    LOGGER.error("I/O error occured when waiting for a connection", e);
                } catch (final Exception e) {
                    LOGGER.error("Unexpected problems occurred while execution", e);
                }

            }
        } catch (final IOException e) {
            LOGGER.error("Could not get I/O for the connection to host. Server startup failed.", e);
            // Reached when the port cannot be bound; the task ends, and no listener runs until
            // reload creates a new Server.
            stop();
        }
    }

    protected void startWorker(final Socket socket, final List<String> xsls, final XmlDocumentHandler end) throws Exception {
        // The input stream is obtained on the accepting thread, so a failure here is caught and
        // logged by the accept loop before any task is submitted.
        final Worker worker = new Worker(socket.getInputStream(), createPackager(xsls, end));
        manager.execute(() -> {
            try {
                worker.run();
            } finally {
                // the connection is finished: forget and close its socket
                clientSockets.remove(socket);
                close(socket);
            }
        });
    }

    protected List<String> createSortedStylesheetList(Properties config) {
        // Keys are ordered numerically by the text after "xsl_": xsl_2 comes before xsl_10, which
        // a plain string sort would reverse.
        final Comparator<String> c = new Comparator<String>() {
            @Override
            public int compare(final String o1, final String o2) {
                final double one = Double.parseDouble(o1.substring(4));
                final double two = Double.parseDouble(o2.substring(4));
                return Double.compare(one, two);
            }
        };
        return config.keySet().stream().filter(String.class::isInstance).map(String.class::cast).filter(s -> s.startsWith("xsl_"))
                .filter(s -> !config.getProperty(s).isEmpty())
                .sorted(c).map(config::getProperty).collect(Collectors.toList());
    }

    protected Paketierer createPackager(final List<String> xsls, XmlDocumentHandler end)
            throws DocumentNotFoundException, TransformerConfigurationException {
        // The chain for each connection runs in this order: packager, drop empty packages, drop
        // the first remaining package, build XML, filter by typ, XSLT pipeline, X4 workflow.
        return new NagiosPackager(
                new RemoveEmptyPackagesHandler(
                        new RemoveFirstPackageHandler(
                                new ListToXmlHandler(
                                        new RemoveIrrelevantDocumentsHandler(makePipe(xsls, end))))));
    }

    protected XmlDocumentHandler makePipe(List<String> xsls, XmlDocumentHandler end)
            throws DocumentNotFoundException, TransformerConfigurationException {
        // The recursion builds the chain from the end backwards, so the first stylesheet in the
        // list is applied first: for [A, B] a document goes through A, then B, then end.
        if (xsls.isEmpty()) {
            return end;
        } else {
            final XmlDocumentHandler next = makePipe(xsls.subList(1, xsls.size()), end);

            final int lastIndexOf = xsls.get(0).lastIndexOf('/');
            final String collection = xsls.get(0).substring(0, lastIndexOf).replaceFirst("^x4db:/+", "/");
            final String document = xsls.get(0).substring(lastIndexOf + 1);

            return new XsltDocumentHandler(
                    new StreamSource(GlobalAccess.INSTANCE.read(new X4dbRelativeFilePath(collection + "/" + document))),
                    next);
        }
    }

    private boolean checkIfValid(Properties config) {
        boolean boolStylesheet;
        boolean boolProcess;
        boolean boolPort;
        boolean boolX4User;

        LOGGER.info("Checking configuration file...");
        // An empty file fails here, before any individual check runs.
        if (config == null || config.size() <= 0) {
            return false;
        }

        // All four checks run before their results are combined, so every problem in the file is
        // logged in one pass.
        boolPort = checkPort(config);
        boolX4User = checkX4user(config);
        boolProcess = checkProcess(config);
        boolStylesheet = checkStylesheet(config);

        return boolStylesheet && boolPort && boolX4User && boolProcess;

    }

    private boolean checkStylesheet(Properties config) {
        boolean noSheets = true;
        boolean result = true;
        for (Object key : config.keySet()) {
            String keyString = (String) key;
            // Empty values are skipped here and in createSortedStylesheetList, so an empty value
            // disables a slot without an error.
            if (keyString.startsWith("xsl_") && !config.getProperty(keyString).isEmpty()) {
                String xslt = config.getProperty(keyString);
                if (xslt != null) {
                    final int lastIndexOf = xslt.lastIndexOf('/');
                    final String collection = xslt.substring(0, lastIndexOf).replaceFirst("^x4db:/+", "/");
                    final String document = xslt.substring(lastIndexOf + 1);
                    if (GlobalAccess.INSTANCE.exists(new X4dbRelativeFilePath(collection + "/" + document))) {
                        // Only digits are allowed after "xsl_", which keeps the parseDouble in
                        // createSortedStylesheetList from failing; "xsl_1a" and "xsl_1.5" are
                        // rejected.
                        if (keyString.substring(4).matches("[0-9]+")) {
                            LOGGER.info("stylesheet :  \"" + config.getProperty(keyString) + '"');
                            noSheets = false;
                        } else {
                            LOGGER.error("stylesheet :  " + keyString + " is not a valid key for stylesheet " + '"' + config.getProperty(keyString) + '"' + ".");
                            result = false;
                        }
                    } else {
                        LOGGER.error("stylesheet :  The stylesheet \"" + config.getProperty(keyString) + '"' + " defined at " + '"' + keyString
                                + '"' + " does not exist!");
                        result = false;
                    }
                }
            }
        }
        // Having no stylesheet is allowed: makePipe then returns the end handler, and documents
        // reach X4 untransformed.
        if (noSheets) {
            LOGGER.info(
                    "stylesheet :  Could not find valid stylesheet. Check configuration file, if this is not intended. Data will not be transformed.");
        }
        return result;
    }

    private boolean checkProcess(Properties config) {
        if (!config.containsKey("x4process_path") || config.getProperty("x4process_path").isEmpty()) {
            LOGGER.error("x4process  :  Could not find X4 PROCESS PATH!");
            return false;
        } else {
            LOGGER.info("x4process  :  \"" + config.getProperty("x4process_path") + '"');
            return true;
        }
    }

    private boolean checkX4user(Properties config) {
        if (!config.containsKey("x4user") || config.getProperty("x4user").isEmpty()) {
            LOGGER.error("x4user     :  Could not find X4 USER ID!");
            return false;
        } else {
            LOGGER.info("x4user     :  \"" + config.getProperty("x4user") + '"');
            return true;
        }
    }

    private boolean checkPort(Properties config) {
        if (!config.containsKey("port") || config.getProperty("port").isEmpty()) {
            LOGGER.error("port       :  Could not find TCP PORT NUMBER!");
            return false;
        } else if (config.getProperty("port").matches("[0-9]+")) {
            LOGGER.info("port       :  \"" + config.getProperty("port") + '"');
            return true;
        } else {
            LOGGER.error("port       :  The value defined in TCP PORT NUMBER is not a number!");
            return false;
        }
    }
}
