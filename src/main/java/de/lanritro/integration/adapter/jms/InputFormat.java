package de.lanritro.integration.adapter.jms;

import java.util.Enumeration;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Processing of input format of send method
 * <p>
 * The document is a list of contents with specification containing header
 * information. The XML-Scheme must be:
 * <p>
 * <code><pre>
 * &lt;messages&gt;
 *  &lt;message&gt;
 *   &lt;headers&gt;
 *    &lt;header&gt;
 *     &lt;name&gt;Messagename&lt;/name&gt;
 *     &lt;value&gt;Messagevalue&lt;/value&gt;
 *    &lt;/header&gt;
 *   &lt;/headers&gt;
 *   &lt;body&gt;MessageContent&lt;/body&gt;
 *  &lt;/message&gt;
 * &lt;/messages&gt;
 * </pre></code>
 * 
 */
public class InputFormat {

	// reads the "headers_from_XML" flag: if true, the headers are taken from
	// the input XML
	public static boolean getHeadersFromXMLFlag(Map<String, Object> params) {
		String flag = (String) params.get("headers_from_XML");
		// Only "true", in any case and without surrounding spaces, turns this on; null gives
		// false.
		return Boolean.parseBoolean(flag);
	}

	public static Enumeration<Element> enumeration(Document doc) {
		return new InputDocEnumeration(doc);
	}

}
