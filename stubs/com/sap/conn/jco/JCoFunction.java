/*
 * STAND-IN for SAP JCo 3 (SAP's Java Connector, not served by a package registry): only the members this project calls.
 * A function call with its import, export and table parameter lists (each may be null).
 */
package com.sap.conn.jco;

/**
 * In JCo, JCoFunction is an interface made from a function template; this stub builds one
 * directly.
 */
public class JCoFunction {

	private final String name;
	private final JCoParameterList importParameterList;
	private final JCoParameterList exportParameterList;
	private final JCoParameterList tableParameterList;

	public JCoFunction(String name, JCoParameterList importParameterList, JCoParameterList exportParameterList, JCoParameterList tableParameterList) {
		this.name = name;
		this.importParameterList = importParameterList;
		this.exportParameterList = exportParameterList;
		this.tableParameterList = tableParameterList;
	}

	public String getName() {
		return name;
	}

	public JCoParameterList getImportParameterList() {
		return importParameterList;
	}

	public JCoParameterList getExportParameterList() {
		return exportParameterList;
	}

	public JCoParameterList getTableParameterList() {
		return tableParameterList;
	}
}
