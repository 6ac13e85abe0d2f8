/*
 * Holds users and groups as bean-style properties and turns them into a login-to-password map and
 * a login-to-roles map, the same shape TblAccessXML serves. Each user's group ids are resolved to
 * names through GroupInstances.
 */
package de.lanritro.integration.server.soap.security.provider.tblaccess;

import de.lanritro.Copyright;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

@Copyright(value = "Copyright by Example Vendor. All rights reserved.")
public class TblAccessXMLRoot{

	private UserContainer userContainer = new UserContainer();

    private GroupInstances groupInstances = new GroupInstances();

    /**
     * setUsers and setUserContainer assign the same field, as do setGroups and setGroupInstances,
     * so either name replaces the default empty container.
     */
    public void setUsers(UserContainer userContainer){
		this.userContainer = userContainer;
	}
	
	public void setGroups(GroupInstances groupInstances){
		this.groupInstances = groupInstances;
	}
	
	public Map<String,String> toUserMap(){
		final Map<String,String> map = new HashMap<>();
		for(User user : userContainer.getUsers()){
			map.put(user.getLogin(), user.getPassword());
		}
		
		return map;
	}
	
	/**
	 * Each of a user's group ids becomes one role name, in order. For ids {1, 3} the user gets the
	 * names of groups 1 and 3. An id with no matching group aborts the whole conversion with
	 * RuntimeException.
	 */
	public Map<String,String[]> toRoleMap(){
		final Map<String,String[]> roleMap = new HashMap<>();
		for(User user : userContainer.getUsers()){
			List<String> roles = new Vector<>();
			Integer[] groupIds = user.getGroupIds();
            for (Integer groupId : groupIds) {
                String groupInstanceName = groupInstances.getGroupInstanceName(groupId);
                roles.add(groupInstanceName);
            }
            roleMap.put(user.getLogin(), roles.toArray(new String[roles.size()]));
		}
		
		return roleMap;
	}

    public GroupInstances getGroupInstances() {
        return groupInstances;
    }

    public void setGroupInstances(GroupInstances groupInstances) {
        this.groupInstances = groupInstances;
    }

    public UserContainer getUserContainer() {
        return userContainer;
    }

    public void setUserContainer(UserContainer userContainer) {
        this.userContainer = userContainer;
    }
}
