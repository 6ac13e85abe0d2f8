/*
 * Collects users in insertion order. setUser appends rather than replaces, and getUsers returns
 * the live list that TblAccessXMLRoot iterates.
 */
package de.lanritro.integration.server.soap.security.provider.tblaccess;

import de.lanritro.Copyright;

import java.util.List;
import java.util.Vector;

@Copyright(value = "Copyright by Example Vendor. All rights reserved.")
public class UserContainer {

	private final List<User> users = new Vector<>();
	
	public void setUser(User usr){
		users.add(usr);
	}
	
	public List<User> getUsers(){
		return users;
	}
	
}
