/*
 * Per-user numbering of workflow names under one lock, so two threads asking for new workflows of
 * the same user never get the same number.
 */
package de.lanritro.integration.server.management.iftable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Numbers the workflows of each user: the first workflow a user asks for gets 1, the next new
 * one 2, and so on. A workflow keeps its number for the life of the table, so "userID.number"
 * is a stable row index.
 */
public class WorkflowId implements Serializable {
	private static final long serialVersionUID = -3215049638573162331L;
	private final Map<String, Map<String, Integer>> ids = new HashMap<String, Map<String, Integer>>();

	public synchronized int get(String userID, String wrf) {
		Map<String, Integer> userIds = ids.get(userID);
		if (userIds == null) {
			userIds = new HashMap<String, Integer>();
			ids.put(userID, userIds);
		}
		Integer id = userIds.get(wrf);
		if (id == null) {
			// The next number is the user's count plus one; entries are never removed, so numbers
			// stay dense, e.g. workflows "a", "b", then "a" again give 1, 2, 1.
			id = Integer.valueOf(userIds.size() + 1);
			userIds.put(wrf, id);
		}
		return id.intValue();
	}
}
