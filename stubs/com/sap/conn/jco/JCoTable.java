/*
 * STAND-IN for SAP JCo 3 (SAP's Java Connector, not served by a package registry): only the members this project calls.
 * A table of plain columns. The fields seen through the record methods are those of the current
 * row; appendRow adds an empty row and makes it current. Written as <NAME><item>..</item></NAME>.
 */
package com.sap.conn.jco;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JCoTable extends JCoRecord {

	private final List<String> columns;
	private final List<Map<String, String>> rows = new ArrayList<>();
	private int current = -1;

	/**
	 * JCo builds a table from metadata; this stub takes the column names here, and every column
	 * holds a String.
	 */
	public JCoTable(String name, String... columns) {
		super(name);
		this.columns = Arrays.asList(columns);
	}

	public void appendRow() {
		Map<String, String> row = new HashMap<>();
		for (String column : columns) {
			row.put(column, "");
		}
		rows.add(row);
		current = rows.size() - 1;
	}

	@Override
	List<String> fieldNames() {
		return columns;
	}

	@Override
	Object value(String field) {
		return rows.get(current).get(field);
	}

	@Override
	void setString(String field, String value) {
		rows.get(current).put(field, value);
	}

	@Override
	void appendFields(StringBuilder sb) {
		for (Map<String, String> row : rows) {
			sb.append("<item>");
			for (String column : columns) {
				sb.append('<').append(column).append('>').append(escape(row.get(column))).append("</").append(column).append('>');
			}
			sb.append("</item>");
		}
	}
}
