package de.lanritro.integration.server.license.model;

/**
 * all currently supported types of license features
 *
 */
public enum LicenseFeatureType {
	
	/**
	 * Constant names are the type attribute values in license XML.
	 */
	ADAPTER,
	MODULE,
	STARTER,
	DESIGNER,
	;
}
