/*
 * Runs the nagios listener inside the servlet container and exposes a JMX reload. init builds and
 * submits a Server through reload and registers this servlet as an MBean under a fixed object
 * name. destroy stops the server, shuts the pool down and unregisters that same name. The Server's
 * accept loop and all its connection workers run on one shared cached thread pool.
 */
package de.lanritro.integration.starter.nagios;

import de.lanritro.Copyright;
import de.lanritro.integration.server.Keywords;
import de.lanritro.x4.server.project.repository.ServerConfiguration;
import de.lanritro.x4.server.project.repository.internal.beans.RepositoryRelativeFilePath;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Servlet to start the nagios listener.
 * 
 * The servlet starts the server on application server startup and stops it on shutdown.
 * The configuration is read from the file 'NagiosListener.properties' of the server configuration.
 * 
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class NagiosStarterServlet extends HttpServlet implements NagiosStarterServletMBean {

    private static final long serialVersionUID = -2341900494558341309L;

    private static final RepositoryRelativeFilePath CONFIG_FILE = new RepositoryRelativeFilePath("NagiosListener.properties");

    private static final Log LOGGER = LogFactory.getLog(NagiosStarterServlet.class);

    /**
     * This pool is also passed to each Server, so the listener thread and every connection worker
     * come from it; after shutdownNow in destroy it rejects new tasks.
     */
    private ExecutorService service = Executors.newCachedThreadPool();

    /**
     * The field is volatile because reload can arrive on a JMX thread while init or destroy run on
     * a container thread.
     */
    private volatile Optional<Server> server = Optional.empty();

    @Override
    public void destroy() {
        stopServer();
        // The sockets are closed in stopServer first, because a blocking socket read does not
        // react to the interrupt.
        service.shutdownNow();
        try {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName("de.lanritro." + Keywords.INSTANCENAME + ":name=NagiosStarter"));
        } catch (final Exception e) {
            LOGGER.warn("JMX-Bean for Nagios-Starter could not be unregistered", e);
        }
    }

    @Override
    public void init() throws ServletException {
        reload();
        try {
            final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            mbs.registerMBean(this, new ObjectName("de.lanritro." + Keywords.INSTANCENAME + ":name=NagiosStarter"));
        } catch (final Exception e) {
            LOGGER.warn("JMX-Bean for ReST-Service could not be registered", e);
        }
    }

    /**
     * Reads the configuration file; empty if it is missing, unreadable or not enabled.
     */
    private Optional<Properties> scanConfigurationFolder() {
        try {
            if (ServerConfiguration.INSTANCE.exists(CONFIG_FILE)) {
                final Properties properties = new Properties();
                try (InputStream is = ServerConfiguration.INSTANCE.read(CONFIG_FILE)) {
                    properties.load(is);
                }
                // A file without "enabled", or with any value other than "true" (case ignored),
                // counts as disabled, so reload reports false.
                return Optional.of(properties).filter(p -> Boolean.parseBoolean(p.getProperty("enabled", "false")));
            }
        } catch (final MalformedURLException e) {
            throw new AssertionError("Hardcoded URL has to be correct.", e);
        } catch (final IOException e) {
            LOGGER.error("Could not load nagios configuration.", e);
        }
        return Optional.empty();
    }

    private void stopServer() {
        // Closing the listening socket ends the Server's accept loop on its pool thread.
        server.ifPresent(Server::stop);
    }

    @Override
    public boolean reload() {
        stopServer();
        final Optional<Properties> configuration = scanConfigurationFolder();
        if (configuration.isPresent()) {
            try {
                // The constructor validates the configuration. If it throws, the field still holds
                // the stopped previous server, whose stop then does nothing.
                server = Optional.of(new Server(configuration.get(), service));
                // run blocks in the accept loop, so it has to go to the pool and cannot run on the
                // caller's thread.
                service.submit(server.get());
                return true;
            } catch (final Server.InvalidConfigurationException e) {
                LOGGER.error("Invalid nagios configuration.", e);
                return false;
            }
        } else {
            server = Optional.empty();
            return false;
        }
    }

}
