/*
 * Holds group id/name pairs in a set and resolves a name by numeric id with a linear scan,
 * throwing RuntimeException when no group matches; TblAccessXMLRoot relies on this while building
 * role arrays.
 */
package de.lanritro.integration.server.soap.security.provider.tblaccess;

import de.lanritro.Copyright;

import java.util.HashSet;
import java.util.Set;

@Copyright(value = "Copyright by Example Vendor. All rights reserved.")
public class GroupInstances{

	private final Set<GroupInstance> groupInstances = new HashSet<GroupInstance>();
	
	public void setGroup(GroupInstance groupInstance){
		groupInstances.add(groupInstance);
	}
	
	public String getGroupInstanceName(int id) {
		for(GroupInstance groupInstance : groupInstances) {
			if(groupInstance.getId() == id) {
				return groupInstance.getName();
			}
		}
		throw new RuntimeException("invalid tblAccess.xml. unable to find group name for id[" + id + "].");
	}
}
