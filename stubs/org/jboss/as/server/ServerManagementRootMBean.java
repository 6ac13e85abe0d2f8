/*
 * STAND-IN: the management interface of ServerManagementRoot (the host application server's management root MBean).
 */
package org.jboss.as.server;

public interface ServerManagementRootMBean {

	/** The attribute "serverState", named as the host names it (a getter getServerState would make it "ServerState"). */
	String getserverState();
}
