/*
 * STAND-IN for com.sap.mw.idoc.jco.JCoIDoc of the SAP IDoc class library for JCo 2 (not served
 * by a package registry). Only the members this project calls, plus a local entry point
 * (Server.dispatchRequest(DocumentList, tid)) to hand IDocs to a started server, since no SAP
 * system can be reached here.
 */
package com.sap.mw.idoc.jco;

import com.sap.mw.idoc.IDoc;
import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;

import java.util.Properties;

public class JCoIDoc {

	/**
	 * The pool name is ignored and no metadata is ever read, whereas in the library the repository
	 * reads IDoc metadata over that client pool.
	 */
	public static IDoc.Repository createRepository(String name, String poolName) {
		return new IDoc.Repository(name);
	}

	public static IDoc.Repository createRepository(String name, JCO.Client client) {
		return new IDoc.Repository(name);
	}

	/** A JCo server that also receives IDocs. */
	public static class Server extends JCO.Server {

		public Server(Properties properties, IRepository repository, IDoc.Repository idocRepository) {
			super(properties, repository);
		}

		protected void handleRequest(IDoc.DocumentList documentList) throws Exception {
		}

		/** Hands a list of IDocs, sent by SAP as one tRFC transaction, to the server. */
		public void dispatchRequest(IDoc.DocumentList documentList, String tid) throws Exception {
			dispatch(() -> handleRequest(documentList), tid);
		}
	}
}
