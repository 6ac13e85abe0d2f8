/*
 * STAND-IN for SAP JCo 3 (SAP's Java Connector, not served by a package registry): only the members this project calls.
 * Gives the server of a name, built from the properties of the registered ServerDataProvider. The
 * same instance is returned while these properties stay the same; changed properties give a new
 * instance.
 */
package com.sap.conn.jco.server;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.ServerDataProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class JCoServerFactory {

	private static final Map<String, JCoServer> SERVERS = new HashMap<>();

	private JCoServerFactory() {
	}

	public static synchronized JCoServer getServer(String serverName) throws JCoException {
		ServerDataProvider provider = Environment.getServerDataProvider();
		if (provider == null) {
			throw new JCoException("No ServerDataProvider registered");
		}
		Properties properties = provider.getServerProperties(serverName);
		if (properties == null) {
			throw new JCoException("Server " + serverName + " is not defined");
		}
		JCoServer server = SERVERS.get(serverName);
		if (server == null || !server.properties().equals(properties)) {
			Properties copy = new Properties();
			copy.putAll(properties);
			server = new JCoServer(copy);
			SERVERS.put(serverName, server);
		}
		return server;
	}
}
