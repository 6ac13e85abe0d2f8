/*
 * STAND-IN for com.sap.mw.idoc.IDoc of the SAP IDoc class library for JCo 2 (not served by a
 * package registry). Only the members this project calls. A Document is built from its IDoc-XML
 * (root = IDoc type, IDOC element with the EDI_DC40 control record and the segments), as it would
 * arrive from an SAP system.
 */
package com.sap.mw.idoc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

public class IDoc {

	/** IDoc metadata of an SAP system; the stand-in only has a name. */
	public static class Repository {
		/**
		 * Unlike the library's IDoc repository, which holds IDoc metadata read from an SAP system,
		 * this one keeps nothing, not even the given name.
		 */
		public Repository(String name) {
		}
	}

	public static class Document {
		private final String xml;
		private final String iDocType;
		private final String iDocNumber;

		/**
		 * @throws IllegalArgumentException if the text is not well-formed XML
		 */
		public Document(String xml) {
			org.dom4j.Document doc;
			try {
				doc = DocumentHelper.parseText(xml);
			} catch (DocumentException e) {
				throw new IllegalArgumentException("Invalid IDoc-XML: " + e.getMessage(), e);
			}
			this.xml = xml;
			this.iDocType = doc.valueOf("/*/IDOC/EDI_DC40/IDOCTYP");
			this.iDocNumber = doc.valueOf("/*/IDOC/EDI_DC40/DOCNUM");
		}

		/** The basic type from the control record (IDOCTYP). */
		public String getIDocType() {
			return iDocType;
		}

		/** The IDoc number from the control record (DOCNUM). */
		public String getIDocNumber() {
			return iDocNumber;
		}

		public String toXML() {
			return xml;
		}
	}

	public static class DocumentList {
		private final List<Document> documents;

		public DocumentList(Document... documents) {
			this.documents = new ArrayList<>(Arrays.asList(documents));
		}

		public Document first() {
			return documents.isEmpty() ? null : documents.get(0);
		}

		public int size() {
			return documents.size();
		}

		public DocumentIterator iterator() {
			Iterator<Document> iterator = documents.iterator();
			return new DocumentIterator() {
				@Override
				public boolean hasNext() {
					return iterator.hasNext();
				}

				@Override
				public Document next() {
					return iterator.next();
				}
			};
		}
	}

	public interface DocumentIterator extends Iterator<Document> {
	}
}
