package de.lanritro.integration.server.license.model;

/**
 * all currently supported types of licenses
 */
public enum LicenseType {
	
	/**
	 * Names must match the LicenseType element text exactly, case included.
	 */
	Bought,
	
	Rental, 
	
	Partner, 
	
	Academic, 
	
	NonCommercial, 
	
	Trial,
	
	Preview;
	;
}
