/*
 * Keeps the set of scheduled entries for one Quartz scheduler and starts workflows from entries
 * supplied by a Loader whose ids are of type T. updateEntries asks the loader for all entries,
 * stops and drops every current one, then starts each loaded entry on the scheduler, so the set
 * mirrors the last load. runStartupEntries bypasses the scheduler: it starts one workflow per
 * startup entry at once, handing iXserv a Startup XML document built from the entry and its loaded
 * parameters.
 */
package de.lanritro.integration.starter.quartzscheduler;

import de.lanritro.Copyright;
import de.lanritro.integration.server.iXserv;
import de.lanritro.integration.server.license.model.InvalidLicenseException;
import de.lanritro.integration.server.services.scheduler.Process;
import de.lanritro.integration.starter.quartzscheduler.data.Entry;
import de.lanritro.integration.starter.quartzscheduler.data.Parameter;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.quartz.Scheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright("Copyright by Example Vendor. All rights reserved.")
public class EntryManager<T> {
	private static final Logger LOGGER = LoggerFactory.getLogger(EntryManager.class);
	private final Loader<T> loader;
	/**
	 * Holds only entries whose schedules were started; removeEntry stops an entry's schedule
	 * before dropping it from here.
	 */
	private final Set<Entry<T>> entries = new HashSet<Entry<T>>();
	private final Scheduler scheduler;

	static public <L> EntryManager<L> create(Scheduler scheduler, Loader<L> loader) {
		return new EntryManager<L>(scheduler, loader);
	}

	public EntryManager(Scheduler scheduler, Loader<T> loader) {
		this.scheduler = scheduler;
		this.loader = loader;
	}

	/**
	 * Each entry is handled on its own: a RemoteException is logged and an InvalidLicenseException
	 * is swallowed, and the loop goes on with the next entry.
	 */
	public void runStartupEntries() {
		for (Entry<T> entry : loader.loadStartupEntries()) {
			String process = entry.getProcessdefinition();
			try {
				Document input = constructProcessInput(entry);
				iXserv.INSTANCE.startWorkflow(Process.getUserID(process), Process.getWorkflowName(process), null, input);
			} catch (RemoteException e) {
				LOGGER.error("unable to start process " + process, e);
			} catch (InvalidLicenseException e) {
				// ignored
			}
		}
	}

	/**
	 * The root element Startup carries jobId, executionId and executionName attributes and one
	 * Parameters child. Each parameter with a non-null value becomes a Parameter element with its
	 * key as name attribute and its value as text. A null job or execution id throws
	 * NullPointerException at toString.
	 */
	private Document constructProcessInput(Entry<T> entry) {
		Document input = DocumentFactory.getInstance().createDocument();
		Element root = input.addElement("Startup");
		root.addAttribute("jobId", entry.getJobId().toString());
		root.addAttribute("executionId", entry.getExecutionId().toString());
		root.addAttribute("executionName", entry.getName());
		Element parameters = root.addElement("Parameters");
		for (Parameter param : loader.loadParameters(entry)) {
			if (param.value != null) {
				Element parameter = parameters.addElement("Parameter");
				parameter.addAttribute("name", param.key);
				parameter.addText(param.value);
			}
		}
		return input;
	}

	public void updateEntries() {
		// Loading before removeAll means a loader that throws leaves the running schedules in
		// place.
		Collection<Entry<T>> loadedEntries = loader.loadEntries();
		removeAll();
		entries.addAll(loadedEntries);
		for (Entry<T> entry : entries) {
			LOGGER.info("starting " + entry.toString());
			entry.startSchedule(scheduler);
		}
	}

	protected void removeEntry(Entry<T> entry) {
		LOGGER.info("removing " + entry.toString());
		entry.stopScheduler();
		entries.remove(entry);
	}

	public void removeAll() {
		// Iterates a copy because removeEntry removes from entries, which would break an iteration
		// over the set itself.
		for (Entry<T> entry : new ArrayList<Entry<T>>(entries)) {
			removeEntry(entry);
		}
	}

	public int size() {
		return entries.size();
	}

}
