/*
 * Ties the servlet context lifecycle to the iXserv singleton: startup only reads INSTANCE to force
 * its creation, and shutdown sends the bootstrap shutdown notice.
 */
package de.lanritro.integration.server;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ServerContextListener implements ServletContextListener {

	@Override
	public void contextDestroyed(ServletContextEvent arg0) {
		iXserv.INSTANCE.sendBootstrapShutdown();
	}

	@Override
	public void contextInitialized(ServletContextEvent arg0) {
		@SuppressWarnings("unused")
		final iXserv server = iXserv.INSTANCE;
	}
}
