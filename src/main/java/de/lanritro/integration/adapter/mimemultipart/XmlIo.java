/*
 * Turns a part tree into a XOM element tree recursively. Multiparts become Multipart elements with
 * their children nested in order, and leaves become Part elements with base64 content.
 */
package de.lanritro.integration.adapter.mimemultipart;

import de.lanritro.Copyright;

import nu.xom.Element;

/**
 * XML form of MIME parts:
 *
 * <pre>
 * &lt;Multipart>
 *     &lt;Header>...&lt;/Header>
 *     &lt;Part>
 *         &lt;Header>&lt;Name>content-id&lt;/Name>&lt;Value>&amp;lt;a@b>&lt;/Value>...&lt;/Header>
 *         &lt;Content>base64 of the body&lt;/Content>
 *     &lt;/Part>
 *     ...
 * &lt;/Multipart>
 * </pre>
 *
 * Each Header element is written by Header.asXmlElement.
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class XmlIo {

	private XmlIo() {
	}

	public static Element makeXmlFor(MimePart part) {
		Element result;
		if (part instanceof MultiPart) {
			result = new Element("Multipart");
			// Headers come before the children, as in the layout above.
			addHeaders(result, part);
			for (MimePart child : ((MultiPart) part).getChildren()) {
				result.appendChild(makeXmlFor(child));
			}
		} else {
			// Any part that is not a MultiPart is cast to LeafPart here.
			result = new Element("Part");
			addHeaders(result, part);
			Element content = new Element("Content");
			// Base64 keeps binary bodies intact as XML text.
			content.appendChild(((LeafPart) part).getBody().toBase64());
			result.appendChild(content);
		}
		return result;
	}

	private static void addHeaders(Element target, MimePart part) {
		for (Header header : part.getHeaders()) {
			target.appendChild(header.asXmlElement());
		}
	}
}
