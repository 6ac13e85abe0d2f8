package de.lanritro.integration.starter.quartzscheduler;

import de.lanritro.Copyright;
import de.lanritro.integration.starter.quartzscheduler.data.Entry;
import de.lanritro.integration.starter.quartzscheduler.data.Parameter;

import java.util.Collection;

/**
 * A loader is used to load entries for time driven execution.
 * 
 * 
 * @param <T>
 *            the type of the entries id
 */
@Copyright("Copyright by Example Vendor. All rights reserved.")
public interface Loader<T> {

	/**
	 * Loads all entries, to be started after server startup.
	 * 
	 * @return a collection of all entries to be started at server startup
	 */
	public Collection<Entry<T>> loadStartupEntries();

	/**
	 * Loads all scheduler entries.
	 * 
	 * @return a collection of all entries to be started by the scheduler
	 */
	public Collection<Entry<T>> loadEntries();

	/**
	 * Loads parameter to be handed in to the process started by the entry.
	 * 
	 * @param entry
	 *            the entry to load the parameter for
	 * @return a collection of all parameter for the given entry to be handed in
	 *         at process start
	 */
	public Collection<Parameter> loadParameters(Entry<T> entry);
}
