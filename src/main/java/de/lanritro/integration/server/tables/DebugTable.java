/*
 * Keeps an in-memory index of iXengineCtrl objects grouped by numeric user ID, so that a control
 * can be found again by user and workflow name. put adds a control to its user's list, remove
 * takes one out, and get scans a user's list. All three are synchronized on the table, so each
 * per-user list is only read or changed under that lock.
 */
package de.lanritro.integration.server.tables;

import de.lanritro.Copyright;
import de.lanritro.integration.server.controls.iXengineCtrl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class DebugTable implements Serializable
{
	private static final long serialVersionUID = 4516856497980573768L;
	private final static Logger LOGGER = LoggerFactory.getLogger(DebugTable.class);
	private final Map<Integer, List<iXengineCtrl>> ht; 
	
	
	public DebugTable()
	{
		super();
		ht = new Hashtable<>();
	}
	
	public synchronized void put(final iXengineCtrl ctrl)
	{
		Integer id = Integer.valueOf(ctrl.getUserID());
		// A user's list is created on the first insert. Several controls per user are kept side by
		// side, even when their workflow names are equal.
		if (!ht.containsKey(id))ht.put(id, new ArrayList<>());
		ht.get(id).add(ctrl);
		LOGGER.debug("Inserted user: " + ctrl.getUserID()+"  workflow: "+ctrl.getWorkflowName());
	}
	
	public synchronized void remove(final iXengineCtrl ctrl)
	{
		Integer id = Integer.valueOf(ctrl.getUserID());
		List<iXengineCtrl> al = ht.get(id);
		// When a single entry is left, the whole key is dropped, so no empty list stays in the
		// map.
		if (al.size()==1)
		{
			LOGGER.debug("User:" + ctrl.getUserID()+" removed");
			ht.remove(id);
		}
		else
		{
			LOGGER.debug("Removed user:" + ctrl.getUserID()+" workflow:"+ctrl.getWorkflowName());
			al.remove(ctrl);
		}
	}
	
	public synchronized iXengineCtrl get(String userID, String workflowName)
	{
		// A non-numeric user ID throws NumberFormatException. The first control whose workflow
		// name matches, ignoring case, is returned.
		Integer id = Integer.valueOf(userID);
		if (ht.containsKey(id)) {
			for (iXengineCtrl ctrl : ht.get(id)) {
				if (workflowName.equalsIgnoreCase(ctrl.getWorkflowName())) {
					return ctrl;
				}
			}
		}
		return null;
	}

}
