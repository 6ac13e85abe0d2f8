/*
 * STAND-IN for SAP JCo 3 (SAP's Java Connector, not served by a package registry): only the members this project calls.
 * A field of a record: a plain value, a structure or a table.
 */
package com.sap.conn.jco;

public class JCoField {

	private final JCoRecord record;
	private final String name;

	JCoField(JCoRecord record, String name) {
		this.record = record;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean isStructure() {
		return record.value(name) instanceof JCoStructure;
	}

	public boolean isTable() {
		return record.value(name) instanceof JCoTable;
	}

	public JCoStructure getStructure() {
		return (JCoStructure) record.value(name);
	}

	public JCoTable getTable() {
		return (JCoTable) record.value(name);
	}

	public void setValue(String value) {
		record.setString(name, value);
	}
}
