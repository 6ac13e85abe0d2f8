/*
 * Mutable bean built without arguments; until its setters run, id is 0 and name is null.
 */
package de.lanritro.integration.server.soap.security.provider.tblaccess;

import de.lanritro.Copyright;

/**
 * A group entry of tblAccess.xml: id and name.
 */
@Copyright(value = "Copyright by Example Vendor. All rights reserved.")
public class GroupInstance {

	private int id;
	private String name;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
