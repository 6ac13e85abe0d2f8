/*
 * Exposes a SAPJCo3StarterServlet as a JMX MBean: the status, listener count, reload, start and
 * stop operations each forward to the servlet passed to the constructor, so the bean holds no
 * state of its own beyond its object name. The servlet creates and registers it in init and
 * unregisters it in destroy.
 */
package de.lanritro.integration.starter.jco3;

import de.lanritro.integration.server.Keywords;
import de.lanritro.integration.util.jmx.JMXManagedObject;
import de.lanritro.integration.util.jmx.JMXUtils;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAPJCo3StarterJMX implements SAPJCo3StarterJMXMBean,
        JMXManagedObject {
    private ObjectName oName = null;

    private final SAPJCo3StarterServlet master;

    public static String JMX_DOMAIN = "de.lanritro." + Keywords.INSTANCENAME + ".SAPJCo3Starter:";

    private final static Logger LOGGER = LoggerFactory
            .getLogger(SAPJCo3StarterJMX.class);

    public SAPJCo3StarterJMX(SAPJCo3StarterServlet s) {
        master = s;
        try {
            // The name is the instance-specific domain plus type=controller; if it is malformed
            // the error is only logged, and getObjectName then returns null.
            oName = new ObjectName(JMX_DOMAIN + "type=controller");
        } catch (MalformedObjectNameException e) {
            LOGGER.error("ObjectName construction failed", e);
        }
    }

    public void register() {
        JMXUtils.registerMBean(this);
    }

    public void unregister() {
        JMXUtils.unregisterMBean(this);
    }

    @Override
    public ObjectName getObjectName() {
        return oName;
    }

    @Override
    public Integer getNrActiveListeners() {
        return master.getNrActiveListeners();
    }

    @Override
    public String getStatus() {
        return master.getStatus();
    }

    @Override
    public Boolean reloadSAPConfig() {
        return master.reloadSAPConfig();
    }

    @Override
    public void startSAPJcoServer() {
        master.startListeners();
    }

    @Override
    public void stopSAPJcoServer() {
        master.stopListeners();
    }
}
