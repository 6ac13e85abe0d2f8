/*
 * Turns one package of name/value pairs into a dom4j document and passes it to the next
 * XmlDocumentHandler. The first pair only names the event type, and every later pair becomes a
 * child element of the root.
 */
package de.lanritro.integration.starter.nagios;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.IllegalAddException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListToXmlHandler implements PackageHandler {
	
	private XmlDocumentHandler handler;
	
	final static Logger LOGGER = LoggerFactory.getLogger(ListToXmlHandler.class);
	
	public ListToXmlHandler(XmlDocumentHandler handler) {
		this.handler = handler;
	}

	@Override
	public void handle(List<NameValue> list) {
		
		Document xmlDoc = DocumentHelper.createDocument();
		
		Element event = xmlDoc.addElement("NagiosEvent");
		
		NameValue header = list.get(0);
		// A header line "ABC:" yields typ "ABC"; only one trailing colon is removed.
		event.addAttribute("typ", header.name.replaceAll(":$",""));
		
		try{
			for (NameValue entry : list.subList(1, list.size())) {
				
				// The underscore prefix keeps names that start with a digit valid as element
				// names.
				Element element = event.addElement("_"+entry.name);
				
				if (entry.value != null) {
					element.addText(entry.value);
				}
			}
			
			handler.handleXmlDocument(xmlDoc);
			
			// The last pair of the package is checked here, not the header.
			if (list.get(list.size()-1).name.equals("GOODBYE")) {
				
				Date timestamp = new Date();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				
				LOGGER.info("Nagios' Monitoring Engine shutdown at "+ sdf.format(timestamp));
			}
			
		} catch (IllegalAddException iAEx) {
			iAEx.printStackTrace();
		}
	}
}
