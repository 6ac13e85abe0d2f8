/*
 * STAND-IN for SAP JCo 3 (SAP's Java Connector, not served by a package registry): only the members this project calls.
 */
package com.sap.conn.jco;

import java.util.Iterator;

public class JCoFieldIterator {

	private final JCoRecord record;
	private final Iterator<String> names;

	JCoFieldIterator(JCoRecord record, Iterator<String> names) {
		this.record = record;
		this.names = names;
	}

	public boolean hasNextField() {
		return names.hasNext();
	}

	public JCoField nextField() {
		return new JCoField(record, names.next());
	}
}
