package de.lanritro.integration.adapter.jms;

import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.dom4j.Element;

/**
 * Class to process the XML-Format for messages <br>
 * XML Scheme: <br>
 * <br>
 * &lt;messages&gt;<br>
 * &nbsp;&nbsp;&lt;message type="text"&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&lt;headers&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&lt;header&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&lt;name&gt;headername&lt;/name&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&lt;value&gt;headervalue&lt;/value&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&lt;/header&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&lt;/headers&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&lt;body&gt;content&lt;/body&gt;<br>
 * &nbsp;&nbsp;&lt;/message&gt;<br>
 * ...<br>
 * &lt;/messages&gt;<br>
 * <br>
 * 
 */
public class InputDocProcessor {

	private Element nd = null;

	public InputDocProcessor(Element nd) {
		this.nd = nd;
	}

	/**
	 * returns the type in element "message"
	 */
	public String getType() {

		String type = nd.attributeValue("type");

		// Only a missing attribute becomes "text"; an empty one is returned as is and handled by
		// the caller.
		if (type == null)
			type = "text";

		return type;
	}

	/**
	 * returns the headers as map name/value
	 */
	public Map<String, String> getHeaders() {
		Map<String, String> ht = new HashMap<String, String>();
		for (Element header : DOM4jUtils.elementsPath(this.nd, new String[] {
				"headers", "header" })) {
			// A header without a name or value element stops the whole message with a
			// NullPointerException.
			Element nameElement = Objects.requireNonNull(header.element("name"),"no name element found");
			Element valueElement = Objects.requireNonNull(header.element("value"),"no value element found");

			String name = nameElement.getText();
			String value = valueElement.getText();

			// For duplicate header names the last one wins.
			ht.put(name, value);
		}
		return ht;
	}

	/**
	 * returns contents of element "body"
	 */
	public String getTextContent() {
		String body = null;

		Element bnd = nd.element("body");

		if (bnd != null) {
			// A body containing elements yields only the first child element as XML; other content
			// is dropped.
			body = getContent(bnd);
		}

		// A missing or empty body gives "" rather than null.
		return (body == null) ? "" : body;
	}

	/**
	 * returns if content of element "body" is binary
	 * 
	 * @return true if the "base64" attribute of "body" is true
	 */
	public boolean isBinContent() {
		 // Only a body with base64 equal to "true", in any case, counts as binary; a missing body
		 // or attribute counts as text.
		 return Optional.of(nd)
				 .map(e -> e.element("body"))
				 .map(e -> e.attributeValue("base64"))
				 .map(Boolean::valueOf)
				 .orElse(Boolean.FALSE);
	}

	/**
	 * decodes binary Content of content element.
	 */
	public byte[] decodeBinContent() {
		String body = getTextContent();
		// The MIME decoder skips line breaks in the body; invalid input throws
		// IllegalArgumentException.
		return Base64.getMimeDecoder().decode(body);
	}

	private static String getContent(Element bodyNode) {
		final Element firstChildElement = DOM4jUtils.firstChildElement(bodyNode);
        if(firstChildElement != null){
			return firstChildElement.asXML();
		}

		return bodyNode.getText();
	}

}
