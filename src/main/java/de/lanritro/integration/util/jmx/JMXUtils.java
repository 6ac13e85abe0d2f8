/*
 * Registers and removes MBeans on the platform MBean server. The two boolean methods take the name
 * from the object, log any failure and report whether they succeeded. replaceMBean and
 * unregisterIfPresent take an explicit name and throw JMException to the caller instead.
 */
package de.lanritro.integration.util.jmx;

import de.lanritro.integration.logging.LogHelper;

import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public class JMXUtils 
{

public static boolean registerMBean(JMXManagedObject mBean)
{
	boolean isRegistered = false;
	try
	{
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		// Fails, and so returns false, when the name is already registered.
		mbs.registerMBean(mBean, mBean.getObjectName());
		isRegistered = true;
	}
	catch (Exception e)
	{
		LogHelper.generalError(e);
	}
	
	return isRegistered;
}

public static boolean unregisterMBean(JMXManagedObject mBean)
{
	boolean isUnRegistered = false;
	try
	{
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		// Also returns false when nothing is registered under the name.
		mbs.unregisterMBean(mBean.getObjectName());
		isUnRegistered = true;
	}
	catch (Exception e)
	{
		LogHelper.generalError(e);
	}
	
	return isUnRegistered;
}

/**
 * Registers the MBean under the name, replacing a registration left over from an earlier start.
 */
public static void replaceMBean(Object mBean, ObjectName name) throws JMException
{
	unregisterIfPresent(name);
	ManagementFactory.getPlatformMBeanServer().registerMBean(mBean, name);
}

/**
 * Removes the registration under the name, if there is one.
 */
public static void unregisterIfPresent(ObjectName name) throws JMException
{
	MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
	if (mbs.isRegistered(name))
	{
		mbs.unregisterMBean(name);
	}
}

}
