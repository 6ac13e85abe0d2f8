/*
 * Servlet whose configuration is its superclass's configuration merged with the entries held by
 * WsincRegistry.INSTANCE.
 */
package de.lanritro.integration.starter.rest;

public class ProjectRestServices extends X4RestServlet {

    private static final long serialVersionUID = 3279553122215566007L;

    @Override
    protected RestConfig getRestConfig() {
        return WsincRegistry.INSTANCE.merge(super.getRestConfig());
    }

}
