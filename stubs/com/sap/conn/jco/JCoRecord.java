/*
 * STAND-IN for SAP JCo 3 (SAP's Java Connector, not served by a package registry): only the members this project calls.
 * A record of named fields, written as XML: <NAME><FIELD>value</FIELD>...</NAME>.
 */
package com.sap.conn.jco;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * In JCo, JCoRecord is an interface; here it is an abstract class whose subclasses keep the values
 * behind fieldNames, value and setString.
 */
public abstract class JCoRecord implements Iterable<JCoField> {

	private final String name;

	JCoRecord(String name) {
		this.name = name;
	}

	String name() {
		return name;
	}

	/** The field names in order. */
	abstract List<String> fieldNames();

	/** A String, JCoStructure or JCoTable. */
	abstract Object value(String field);

	abstract void setString(String field, String value);

	public int getFieldCount() {
		return fieldNames().size();
	}

	public JCoFieldIterator getFieldIterator() {
		return new JCoFieldIterator(this, fieldNames().iterator());
	}

	@Override
	public Iterator<JCoField> iterator() {
		List<JCoField> fields = new ArrayList<>();
		for (String field : fieldNames()) {
			fields.add(new JCoField(this, field));
		}
		return fields.iterator();
	}

	public String toXML() {
		StringBuilder sb = new StringBuilder();
		sb.append('<').append(name).append('>');
		appendFields(sb);
		sb.append("</").append(name).append('>');
		return sb.toString();
	}

	void appendFields(StringBuilder sb) {
		for (String field : fieldNames()) {
			Object value = value(field);
			if (value instanceof JCoRecord) {
				sb.append(((JCoRecord) value).toXML());
			} else {
				sb.append('<').append(field).append('>').append(escape((String) value)).append("</").append(field).append('>');
			}
		}
	}

	static String escape(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
