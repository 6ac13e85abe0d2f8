/*
 * Indexes iXengineCtrl objects by their user ID string and finds them again by user and process
 * ID. put groups controls per user and remove takes one out. get returns the control with a given
 * pid, and containsRow tells whether a control with the same pid is already stored. Every method
 * is synchronized on the table.
 */
package de.lanritro.integration.server.tables;

import de.lanritro.Copyright;
import de.lanritro.integration.server.controls.iXengineCtrl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class TimerTable implements Serializable
{
	private static final long serialVersionUID = 3765162214405804304L;
	private static Logger logger = LoggerFactory.getLogger(TimerTable.class);
	private final Hashtable< String, List< iXengineCtrl > > ht;

	public TimerTable()
	{
		super();
		ht = new Hashtable< String, List< iXengineCtrl > >();
	}

	public synchronized void put(final iXengineCtrl ctrl)
	{
		if (!ht.containsKey(ctrl.getUserID()))
			ht.put(ctrl.getUserID(), new ArrayList<iXengineCtrl>());

		ht.get(ctrl.getUserID()).add(ctrl);

		logger.debug("Inserted user: " + ctrl.getUserID() + "  workflow: "
				+ ctrl.getWorkflowName() + " pid:" + ctrl.getPid());
	}

	public synchronized void remove(final iXengineCtrl ctrl)
	{
		final List< iXengineCtrl > al = ht.get(ctrl.getUserID());

		// When this is the user's last control, the key itself is removed, which keeps the map
		// free of empty lists.
		if (al.size() == 1)
		{
			logger.debug("User:" + ctrl.getUserID() + " removed");
			ht.remove(ctrl.getUserID());
		}
		else
		{
			logger.debug("Removed user:" + ctrl.getUserID() + " workflow:"
					+ ctrl.getWorkflowName() + " pid:" + ctrl.getPid());
			al.remove(ctrl);
		}
	}

	public synchronized iXengineCtrl get(String userID, long pid)
	{
		if (ht.containsKey(userID))
		{
			for (final iXengineCtrl ctrl : ht.get(userID))
			{
				// Matching is by pid alone inside the user's list. The first hit is returned, and
				// null if either the user or the pid is unknown.
				if (pid==ctrl.getPid()) return ctrl;
			}
		}
		return null;
	}
	
	public synchronized boolean containsRow(iXengineCtrl ctrl)
	{
		// Presence means the same user ID plus the same pid, not the same object, so a different
		// control with an equal pid counts as present.
		if (ht.containsKey(ctrl.getUserID()))
		{
			final long pid=ctrl.getPid();
			for (final iXengineCtrl temp : ht.get(ctrl.getUserID()))
			{
				if (pid==temp.getPid()) return true;
			}
		}
		return false;
	}
}
