/*
 * STAND-IN for SAP JCo 3 (SAP's Java Connector, not served by a package registry): only the members this project calls.
 * A structure; its fields are declared with addField, addStructure and addTable.
 */
package com.sap.conn.jco;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JCoStructure extends JCoRecord {

	private final Map<String, Object> values = new LinkedHashMap<>();

	public JCoStructure(String name) {
		super(name);
	}

	/** Declares a plain field, empty at first. */
	public void addField(String field) {
		values.put(field, "");
	}

	/** Declares a structure field named like the structure. */
	public void addStructure(JCoStructure structure) {
		values.put(structure.name(), structure);
	}

	/** Declares a table field named like the table. */
	public void addTable(JCoTable table) {
		values.put(table.name(), table);
	}

	@Override
	List<String> fieldNames() {
		return new ArrayList<>(values.keySet());
	}

	@Override
	Object value(String field) {
		return values.get(field);
	}

	@Override
	void setString(String field, String value) {
		values.put(field, value);
	}
}
