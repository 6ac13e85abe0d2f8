package de.lanritro.integration.server.license.model;

/**
 * all currently supported types of servers 
 *
 */
public enum ServerType {

	/**
	 * Constant names serve as element names under ServerCounts.
	 */
	Production, 
	Proxy,
	Backup,
	QualityAssurance,
	Development,
	Trial,
	;
}
