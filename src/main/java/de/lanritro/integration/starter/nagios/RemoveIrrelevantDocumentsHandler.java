/*
 * Forwards a document only when its root's typ attribute equals one fixed value; null documents
 * and documents without that attribute are dropped silently.
 */
package de.lanritro.integration.starter.nagios;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Removes irrelevant documents.
 * 
 * Deletes NagiosEvents, which Types are not compliant with the Filter
 * managed by this class.
 */
public class RemoveIrrelevantDocumentsHandler implements XmlDocumentHandler {
	
	private XmlDocumentHandler handler;
	
	public RemoveIrrelevantDocumentsHandler(XmlDocumentHandler handler) {
		this.handler = handler;
	}

	@Override
	public void handleXmlDocument(Document document) {
		if (document != null) {
			Element e = document.getRootElement();
			// ListToXmlHandler sets this attribute from the package header, with its trailing
			// colon removed.
			String att = e.attributeValue("typ");
			if ("213".equals(att)){ 	// only events of type 213 are passed on
				handler.handleXmlDocument(document);
			}
		}
	}

}
