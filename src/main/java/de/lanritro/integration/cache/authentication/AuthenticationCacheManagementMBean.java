package de.lanritro.integration.cache.authentication;

import de.lanritro.Copyright;

/**
 * Standard MBean interface: the implementing class name plus the MBean suffix lets JMX expose
 * these operations and attributes.
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public interface AuthenticationCacheManagementMBean {
    
    /**
     * Refreshes cache (all entities are removed)
     */
    void flush();
    
    /**
     *  Returns authentication cache hit rate as floating ratio value 
     */
    double getHitRate();
    
    /**
     * Returns number of authentications got from cache
     */
    long getHits();
    
    /**
     * Returns number of authentications not found in cache 
     */
    long getMisses();
}
