/*
 * Static helpers that turn an incoming IDoc into a dom4j element, either as a parsed XML tree or
 * as its XML text inside RAW_IDOC.
 */
package de.lanritro.integration.sapjcoserver;

import com.sap.mw.idoc.IDoc;

import de.lanritro.integration.util.dom4j.DOM4jUtils;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Turns incoming IDocs into elements for the X4SAP envelope handed to a process.
 */
public class IDocUtils {

	private IDocUtils() {
	}

	/**
	 * The IDoc as XML tree: the root element of its IDoc-XML (named after the IDoc type, with the
	 * control record and the segments as elements), detached so it can be added to the envelope.
	 */
	public static Element convertIDoc(IDoc.Document idoc) throws DocumentException {
		// Detaching removes the root from the parsed document. A dom4j element belongs to only one
		// parent, so it must be free before it can be added elsewhere.
		return (Element) DOM4jUtils.parseText(idoc.toXML()).getRootElement().detach();
	}

	/**
	 * The IDoc unparsed: a RAW_IDOC element with the attributes type and number whose text is the
	 * IDoc-XML as received.
	 */
	public static Element rawIDoc(IDoc.Document idoc) {
		Element raw = DocumentHelper.createElement("RAW_IDOC");
		raw.addAttribute("type", idoc.getIDocType());
		raw.addAttribute("number", idoc.getIDocNumber());
		// Set as text, so the IDoc-XML is escaped rather than added as child elements.
		raw.setText(idoc.toXML());
		return raw;
	}
}
