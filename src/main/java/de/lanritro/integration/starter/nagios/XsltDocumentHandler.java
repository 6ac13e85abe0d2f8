/*
 * Applies one compiled XSLT stylesheet to each document and passes the result to the next handler.
 */
package de.lanritro.integration.starter.nagios;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

import org.dom4j.Document;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XsltDocumentHandler implements XmlDocumentHandler {
	
	final static Logger LOGGER = LoggerFactory.getLogger(XsltDocumentHandler.class);
	
	private final XmlDocumentHandler handler;
	
	private final TransformerFactory xsltFactory = TransformerFactory.newInstance();
	
	private final Transformer xslt;


	public XsltDocumentHandler(Source xsl, XmlDocumentHandler handler) throws TransformerConfigurationException {
		this.handler = handler;
		// The stylesheet is compiled once here. A JAXP Transformer is not thread-safe, and this
		// instance is used by one connection only because Server builds a new pipeline per
		// connection.
		xslt = xsltFactory.newTransformer(xsl);
	}

	@Override
	public void handleXmlDocument(Document document) {

		Source input = new DocumentSource(document);
		DocumentResult output = new DocumentResult();
		
		try {
			xslt.transform(input,output);
			// The next handler receives the newly built output document, not the input.
			handler.handleXmlDocument(output.getDocument());
		} catch (TransformerException e) {
			// On failure the next handler is not called.
			LOGGER.error("XSL Transformation failed. Event is lost.", e);
		}
	}

}
