/*
 * Tracks running Process instances by UUID and enforces a per-URL instance limit taken from each
 * process's ProcessInfo. Every method is synchronized on the table, so in put the count check and
 * the insert cannot interleave with another put or remove.
 */
package de.lanritro.integration.server.tables;

import de.lanritro.integration.server.exceptions.ProcessInstanceLimitException;
import de.lanritro.integration.server.services.scheduler.Process;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusTable implements Serializable {

	private static final long serialVersionUID = 421482036563407474L;
	private static final Logger LOGGER = LoggerFactory.getLogger(StatusTable.class);

	private final Map<UUID, Process> map = new HashMap<>();

	public synchronized void put(Process p, ProcessInfo info) throws ProcessInstanceLimitException {
		if (p != null) {
			int maxInstances = info.getInstances();

			// With a limit of 2 and two running entries for the same URL, a third put throws and
			// nothing is stored; a limit of 0 or less skips the check.
			if (maxInstances > 0) {
				String key = p.getProcessURL();
				int count = instanceCount(key);

				if (count >= maxInstances) {
					throw new ProcessInstanceLimitException(key);
				}
			}

			map.put(p.getId(), p);
		}

		LOGGER.debug("Inserted process: {}", p);
	}

	public synchronized void remove(Process p) {
		if (p != null) {
			map.remove(p.getId());
		}

		LOGGER.debug("Removed process: {}", p);
	}

	public synchronized Process get(UUID pid) {
		return map.get(pid);
	}

	/**
	 * Scans every running instance and counts those whose URL matches exactly; a null URL gives 0.
	 */
	public synchronized int instanceCount(String processURL) {
		int count = 0;

		if (processURL != null) {
			for (Process p : map.values()) {
				if (processURL.equals(p.getProcessURL())) {
					count++;
				}
			}
		}

		return count;
	}
}
