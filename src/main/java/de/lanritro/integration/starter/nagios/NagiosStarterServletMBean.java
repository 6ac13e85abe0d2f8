package de.lanritro.integration.starter.nagios;

import de.lanritro.Copyright;

/**
 * The JMX-MBean of the nagios starter servlet.
 * 
 * Using the MBean server one can reload the configuration. The property file is read again and a new server is started for this
 * configuration.
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public interface NagiosStarterServletMBean {

    /**
     * Stops the current server (if running), reloads the configuration and starts the server for this configuration. If the
     * configuration is missing, or the server could not start due to the configuration, the reload fails.
     * 
     * @return True, iff the configuration is found, the configuration is correct and the server was handed over for start.
     */
    boolean reload();

}
