package de.lanritro.integration.starter.rest;

import de.lanritro.Copyright;

/**
 * MBean that consists of functionality of the REST-Servlet that might be 
 * useful from outside (JMX). <br>
 * This MBean provides the following functionalities:
 * <ul>
 * <li>The activation and deactivation of the REST-Servlet (via
 * {@link #activate() activate} and {@link #deactivate() deactivate})</li>
 * <li>The option to read in a new REST-configuration without having to
 * restart the complete server (via {@link #readConfiguration() readConfiguration}).
 * Internally it exchanges the current {@link RestConfig} by a newly
 * generated one.</li>
 * <li>Returning the current REST-configuration as String (via
 * {@link #generateCurrentConfiguration() generateCurrentConfiguration}).
 * The current configuration could be different from the original configuration
 * because the complete REST configuration is complemented by service deployed 
 * using the 'SimpleRestService' (Service Integrations -> REST Services), see
 * {@link #generateCurrentConfiguration()}.</li>
 * <li>Returning the complete WADL specification connected to the current
 * {@link RestConfig} (see {@link #generateWADL(String) generateWADL} and
 * {@link #generateWADL(String, String) generateWADL}).</li>
 * </ul>
 */
@Copyright("Copyright by Example Vendor. All rights reserved.")
public interface X4RestServletMBean {
	/**
	 * Returns the creationdate of the current {@link RestConfig} in milliseconds
	 * (since January 1, 1970 UTC) 
	 * @return Creationdate of the {@link RestConfig} in milliseconds
	 */
	public long getTimeOfCreation();
	
	/**
	 * Returns the creationdate of the {@link RestConfig} as String in ISO variant.
	 * (like 2012-08-08T13:58:28)
	 * @return Creationdate of the {@link RestConfig}
	 */
	public String getTimeOfCreationAsString();
	
	/**
	 * Checks if the X4RestServlet is activ (e.g. accepts requests from the client).
	 * @return true, if X4RestServlet is activted, false otherwise
	 */
	public boolean isActive();
	
	/**
	 * Activates the X4RestServlet and makes the RestConfig for the HttpCalls operative.
	 */
	public void activate();
	
	/**
	 * Deactivates the X4RestServlet and makes it temporarily unable to handle HttpCalls from
	 * clients.
	 */
	public void deactivate();
	
	/**
	 * Replaces the current RestConfig by a newly created one. The configuration file is defined
	 * by the restconfig init-parameter (web.xml).
	 * @return true, if the X4RestServlet is active, false otherwise
	 */
	public boolean readConfiguration();
	
	/**
	 * Merges the orignial configuration file with services that were automatically (based on the
	 * 'SimpleRestService') deployed as wsinc and returns them as a String. As long as no
	 * automatically deployed services exist, both Strings (original configuration file vs. current 
	 * configuration) are semantically identical (but in no way equal! For example the project name
	 * in the repository-attribute could have changed, automatically deployed services are being
	 * saved with the complete repository path.
	 * 
	 * @return String that contains complete REST configuration
	 */
	public String generateCurrentConfiguration();
	
	/**
	 * Generates the WADL for this RestConfig. The path must always point to a file
	 * containing a valid simpleRestService.
	 * @param path path within repository to the wsinc
	 * @return WADL
	 */
	public String generateWADL(String path);
	
	/**
	 * Generates the WADL for this RestConfig. The path must always point to a file
	 * containing a valid simpleRestService.
	 * @param base base URL of the services
	 * @param path path within repository to the wsinc
	 * @return WADL
	 */
	public String generateWADL(String base, String path);
}
