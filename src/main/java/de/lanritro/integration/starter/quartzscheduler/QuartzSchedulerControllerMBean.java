/*
 * Management operations to unregister, reload configuration, remove all scheduled entries and read
 * their count.
 */
package de.lanritro.integration.starter.quartzscheduler;

import de.lanritro.Copyright;

@Copyright("Copyright by Example Vendor. All rights reserved.")
public interface QuartzSchedulerControllerMBean {
	public void unregister();

	public void readConfiguration();

	public void removeAll();

	public int getCount();
}
