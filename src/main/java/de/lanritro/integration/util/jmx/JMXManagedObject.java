/*
 * Lets an MBean supply the ObjectName it is registered under.
 */
package de.lanritro.integration.util.jmx;

import javax.management.ObjectName;

public interface JMXManagedObject 
{
	public ObjectName getObjectName();
}
