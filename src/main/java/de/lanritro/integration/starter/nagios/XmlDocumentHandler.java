/*
 * Receives one dom4j document; implementations forward it down a chain.
 */
package de.lanritro.integration.starter.nagios;

import org.dom4j.Document;

public interface XmlDocumentHandler {

	void handleXmlDocument(Document document);

}
