/*
 * STAND-IN for com.sap.mw.jco.IRepository of SAP JCo 2 (SAP's Java Connector, not served by a
 * package registry). A repository of function metadata; here it only has a name.
 */
package com.sap.mw.jco;

public interface IRepository {

	String getName();
}
