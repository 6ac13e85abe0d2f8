/*
 * Two-level table of running processes: add and remove keep the outer index map and the inner PID
 * maps in step under one lock. getPID and get hand out the live maps to readers without locking.
 */
package de.lanritro.integration.server.management.iftable;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Running process IDs per row: index "userID.workflowID" maps each running PID (as text) to its
 * start time. A row with no running PID has no entry.
 */
public class PID implements Serializable {
	private static final long serialVersionUID = 6603178862541806218L;
	/**
	 * Concurrent maps, so readers of the maps handed out by get and getPID are not broken by add
	 * and remove changing them meanwhile.
	 */
	private final Map<String, Map<String, String>> map = new ConcurrentHashMap<String, Map<String, String>>();

	/**
	 * Refuses (false) a user ID that is not a positive number, and a non-positive workflow ID or
	 * PID, as IFTable.addRow refuses such rows.
	 */
	public synchronized boolean add(String userID, int workflowID, long pid, String time) {
		if (!isValid(userID, workflowID, pid)) {
			return false;
		}
		// The user ID is used as given, so "03" and "3" both pass the check but make different
		// indexes, e.g. "03.2" and "3.2".
		String index = userID + "." + workflowID;
		Map<String, String> pids = map.get(index);
		if (pids == null) {
			pids = new ConcurrentHashMap<String, String>();
			map.put(index, pids);
		}
		// Adding the same PID again only replaces its start time.
		pids.put(Long.toString(pid), time);
		return true;
	}

	public synchronized boolean remove(String userID, int workflowID, long pid) {
		if (!isValid(userID, workflowID, pid)) {
			return false;
		}
		String index = userID + "." + workflowID;
		Map<String, String> pids = map.get(index);
		if (pids != null) {
			pids.remove(Long.toString(pid));
			// The empty inner map is dropped, so getPID returns null rather than an empty map once
			// the last PID of a row ends.
			if (pids.isEmpty()) {
				map.remove(index);
			}
		}
		// True even when the PID was not listed; only invalid arguments give false.
		return true;
	}

	/**
	 * The PIDs of the row with their start times, or null when none runs. The map is live.
	 */
	public Map<String, String> getPID(String index) {
		return map.get(index);
	}

	/**
	 * The whole live table, keyed by row index.
	 */
	public Map<String, Map<String, String>> get() {
		return map;
	}

	private static boolean isValid(String userID, int workflowID, long pid) {
		try {
			// A null or non-numeric user ID makes parseLong throw, which counts as invalid; "0" or
			// a negative number is refused by the comparison.
			return Long.parseLong(userID) > 0 && workflowID > 0 && pid > 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
