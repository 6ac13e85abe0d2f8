/*
 * Mutable bean for one login; the getter and setter pass the group id array itself, so changes
 * made to it by either side show in the user.
 */
package de.lanritro.integration.server.soap.security.provider.tblaccess;

import de.lanritro.Copyright;

/**
 * A user entry of tblAccess.xml: login, password and the ids of its groups.
 */
@Copyright(value = "Copyright by Example Vendor. All rights reserved.")
public class User {

	private String login;
	private String password;
	/**
	 * Starts as an empty array so a user without groups gives no ids rather than null, until a
	 * setter call with null replaces it.
	 */
	private Integer[] groupIds = new Integer[0];

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Integer[] getGroupIds() {
		return groupIds;
	}

	public void setGroupIds(Integer[] groupIds) {
		this.groupIds = groupIds;
	}
}
