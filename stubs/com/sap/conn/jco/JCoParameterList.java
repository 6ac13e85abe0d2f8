/*
 * STAND-IN for SAP JCo 3 (SAP's Java Connector, not served by a package registry): only the members this project calls.
 * The import (INPUT), export (OUTPUT) or table (TABLES) parameters of a function.
 */
package com.sap.conn.jco;

public class JCoParameterList extends JCoStructure {

	public JCoParameterList(String name) {
		super(name);
	}
}
