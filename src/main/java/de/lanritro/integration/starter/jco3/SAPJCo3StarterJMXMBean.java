package de.lanritro.integration.starter.jco3;

/**
 * Under the JMX standard MBean naming rule, this interface name must be the implementing class
 * name followed by MBean.
 */
public interface SAPJCo3StarterJMXMBean {
    /**
     * get the current status of the Servlet
     *
     * @return one of StarterServlet.Status
     */
    String getStatus();

    /**
     * Get the number of active listeners
     */
    Integer getNrActiveListeners();

    /**
     * Tell master to reload the config. This should drop all active listeners
     * and start up new ones with the config data. Config data may contain new
     * methods.
     */
    Boolean reloadSAPConfig();

    /**
     * start all listeners as configured in saplistener.xml
     */
    void startSAPJcoServer();

    /**
     * close down any active listeners
     */
    void stopSAPJcoServer();
}
