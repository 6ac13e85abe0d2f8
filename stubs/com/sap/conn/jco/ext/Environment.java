/*
 * STAND-IN for SAP JCo 3 (SAP's Java Connector, not served by a package registry): only the members this project calls.
 * Holds the registered data providers; only one of each kind can be registered.
 */
package com.sap.conn.jco.ext;

public class Environment {

	private static DestinationDataProvider destinationDataProvider;
	private static ServerDataProvider serverDataProvider;

	private Environment() {
	}

	public static synchronized boolean isDestinationDataProviderRegistered() {
		return destinationDataProvider != null;
	}

	/**
	 * @throws IllegalStateException if a provider is registered already
	 */
	public static synchronized void registerDestinationDataProvider(DestinationDataProvider provider) {
		if (destinationDataProvider != null) {
			throw new IllegalStateException("DestinationDataProvider already registered");
		}
		destinationDataProvider = provider;
	}

	public static synchronized boolean isServerDataProviderRegistered() {
		return serverDataProvider != null;
	}

	/**
	 * @throws IllegalStateException if a provider is registered already
	 */
	public static synchronized void registerServerDataProvider(ServerDataProvider provider) {
		if (serverDataProvider != null) {
			throw new IllegalStateException("ServerDataProvider already registered");
		}
		serverDataProvider = provider;
	}

	/** Stand-in internal: the registered provider, read by JCoServerFactory. */
	public static synchronized ServerDataProvider getServerDataProvider() {
		return serverDataProvider;
	}
}
