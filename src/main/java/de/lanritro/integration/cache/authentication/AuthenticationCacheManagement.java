/*
 * Exposes an authentication cache through JMX. register() builds an instance and registers it with
 * the platform MBean server under a name derived from Keywords.INSTANCENAME. The constructor
 * obtains a CacheableAuthenticator through a JNDI lookup, and every MBean operation delegates to
 * it: flush() empties its cache, and the three getters read hit, miss and hit-rate figures from
 * getCacheInfo().
 */
package de.lanritro.integration.cache.authentication;

import de.lanritro.Copyright;
import de.lanritro.integration.server.Keywords;
import de.lanritro.jaas_support.cache.CacheableAuthenticator;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation of the Authentication cache management 
 *
 * @see AuthenticationCacheManagementMBean
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class AuthenticationCacheManagement implements AuthenticationCacheManagementMBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(AuthenticationCacheManagement.class);

    private CacheableAuthenticator authenticator;
    
    public AuthenticationCacheManagement() {
        authenticator = initAuthenticator();
    }
    
    /**
     * Makes up to five lookup attempts. Each NamingException costs one attempt and a one-second
     * pause, so a name that never resolves blocks for about five seconds before the
     * RuntimeException. That exception propagates out of the constructor.
     */
    private static CacheableAuthenticator initAuthenticator() {
        // retry the JNDI lookup a few times, waiting a second between attempts
        int retry = 5;
        while (retry > 0) {
            try {
                InitialContext ic = new InitialContext();
                return (CacheableAuthenticator) ic.lookup("java:global/x4/x4/CacheableAuthenticatorBean!de.lanritro.jaas_support.cache.CacheableAuthenticator");
            } catch (NamingException e) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) { }
                retry--;
            }
        }
        throw new RuntimeException("EJB of cacheable authenticator could not be retrieved");
    }
    
    public static void register() {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try {
            ObjectName oname = new ObjectName("de.lanritro." + Keywords.INSTANCENAME + ":name=AuthenticationCacheManagement");
            // The catch covers the constructor's lookup failure as well as a malformed name or an
            // already registered name. register() therefore only logs the problem and does not
            // throw, and no MBean is registered.
            mbs.registerMBean(new AuthenticationCacheManagement(), oname);
        } catch (Exception e) {
            LOGGER.error("Problems while registering AuthenticationCacheManagement", e);
        }
    }

    @Override
    public void flush() {
        authenticator.flushCache();
    }

    @Override
    public double getHitRate() {
        // getCacheInfo() is called anew on every attribute read instead of being kept in this
        // MBean.
        return authenticator.getCacheInfo().getHitRate();
    }

    @Override
    public long getHits() {
        return authenticator.getCacheInfo().getHitCount();
    }

    @Override
    public long getMisses() {
        return authenticator.getCacheInfo().getMissCount();
    }
}
