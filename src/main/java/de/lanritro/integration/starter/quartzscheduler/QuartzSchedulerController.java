/*
 * Connects server start and stop to a Quartz scheduler: serverStarted builds and starts the
 * scheduler, loads the entries through EntryManager, registers the JMX bean and runs startup
 * entries on their own thread. serverShutdown undoes this in reverse order. The MBean is
 * registered only after both fields are set, so its operations can rely on a working manager.
 */
package de.lanritro.integration.starter.quartzscheduler;

import de.lanritro.Copyright;
import de.lanritro.integration.server.Keywords;
import de.lanritro.integration.starter.quartzscheduler.data.DbLoader;
import de.lanritro.integration.util.jmx.JMXUtils;
import de.lanritro.x4.server.bootstrap.BootstrapListenerAdapter;

import java.lang.management.ManagementFactory;
import java.util.Properties;

import javax.management.ObjectName;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns the Quartz scheduler and the entries loaded from the scheduler tables (DbLoader). iXserv
 * finds it by its class-path scan for bootstrap listeners: it starts with the server and stops
 * with it, and it is managed as MBean "de.lanritro.&lt;instance&gt;:name=QuartzScheduler".
 */
@Copyright("Copyright by Example Vendor. All rights reserved.")
public class QuartzSchedulerController extends BootstrapListenerAdapter implements QuartzSchedulerControllerMBean {
	private static final Logger LOGGER = LoggerFactory.getLogger(QuartzSchedulerController.class);

	private Scheduler scheduler;
	private EntryManager<Long> manager;

	/**
	 * Starts the scheduler with the ONCE, INTERVAL and CRON entries, registers the MBean and runs
	 * the STARTUP entries once.
	 */
	@Override
	public void serverStarted() {
		// Daemon threads, so that the scheduler keeps no JVM alive that no longer runs the server.
		Properties properties = new Properties();
		// A fixed name; StdSchedulerFactory keeps schedulers by name, so another factory with the
		// same name in this JVM gets the same scheduler while it is not shut down.
		properties.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "X4QuartzScheduler");
		properties.setProperty(StdSchedulerFactory.PROP_SCHED_MAKE_SCHEDULER_THREAD_DAEMON, "true");
		// At most 10 jobs run at the same time; further due jobs wait for a free thread.
		properties.setProperty("org.quartz.threadPool.threadCount", "10");
		properties.setProperty("org.quartz.threadPool.makeThreadsDaemons", "true");
		// If creating the scheduler or the manager or starting fails, the method returns early and
		// skips loading, MBean registration and startup entries.
		try {
			scheduler = new StdSchedulerFactory(properties).getScheduler();
			manager = EntryManager.create(scheduler, new DbLoader());
			scheduler.start();
		} catch (SchedulerException e) {
			LOGGER.error("Problems while starting the scheduler", e);
			return;
		}
		// Runs after start, so the entries read here are scheduled on a running scheduler.
		readConfiguration();
		try {
			// A failure is only logged and the scheduler keeps running without its bean;
			// registering again under the same name, e.g. after a second serverStarted, also ends
			// here.
			ManagementFactory.getPlatformMBeanServer().registerMBean(this, getObjectName());
		} catch (Exception e) {
			LOGGER.error("Problems while registering QuartzSchedulerController", e);
		}
		// This is called while iXserv is being built: the thread waits for iXserv.INSTANCE, by
		// then the licence is loaded.
		new Thread(manager::runStartupEntries, "X4_QuartzScheduler_Startup").start();
	}

	@Override
	public void serverShutdown() {
		// Unregistering first means JMX calls no longer reach the manager while its entries are
		// removed.
		unregister();
		// Null when serverStarted never ran or getScheduler failed; then only the bean is removed.
		if (scheduler != null) {
			// Entries are removed first, so their schedules leave the scheduler before it shuts
			// down.
			removeAll();
			try {
				scheduler.shutdown();
			} catch (SchedulerException e) {
				LOGGER.error("Problems while stopping the scheduler", e);
			}
		}
	}

	@Override
	public void unregister() {
		// Failures are logged rather than thrown, so shutdown goes on to stop the scheduler.
		try {
			JMXUtils.unregisterIfPresent(getObjectName());
		} catch (Exception e) {
			LOGGER.error("Problems while unregistering QuartzSchedulerController", e);
		}
	}

	/**
	 * Stops all schedules and starts those of the entries read again from the database.
	 */
	@Override
	public void readConfiguration() {
		manager.updateEntries();
	}

	@Override
	public void removeAll() {
		manager.removeAll();
	}

	@Override
	public int getCount() {
		return manager.size();
	}

	private static ObjectName getObjectName() throws Exception {
		// Built from the instance name, e.g. an instance "prod" gives
		// "de.lanritro.prod:name=QuartzScheduler"; a name with characters not allowed in an
		// ObjectName makes this throw.
		return new ObjectName("de.lanritro." + Keywords.INSTANCENAME + ":name=QuartzScheduler");
	}
}
