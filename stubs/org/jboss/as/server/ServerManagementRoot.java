/*
 * STAND-IN for the management root MBean of the host application server (jboss.as:management-root=server), which
 * X4StartupListener polls for its attribute serverState. Jetty hosts the web application here: WEB-INF/jetty-env.xml
 * registers this MBean for the Jetty server, and serverState answers "running" once that server has started, before that
 * "starting". Nothing else of the host's management is rebuilt.
 */
package org.jboss.as.server;

import org.eclipse.jetty.util.component.LifeCycle;

public class ServerManagementRoot implements ServerManagementRootMBean {

	private final LifeCycle server;

	public ServerManagementRoot(LifeCycle server) {
		this.server = server;
	}

	@Override
	public String getserverState() {
		return server.isStarted() ? "running" : "starting";
	}
}
