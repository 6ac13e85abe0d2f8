/*
 * Holds a content-id value of the form <id> and converts it to and from XML, adding a cid: URL
 * form of the id as an attribute.
 */
package de.lanritro.integration.adapter.mimemultipart;

import de.lanritro.Copyright;

import java.text.ParseException;
import java.util.Optional;

import nu.xom.Attribute;
import nu.xom.Element;

@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class ContentIdHeader extends Header {

	private static final String HEADERNAME = "content-id";

	private String id;

	public ContentIdHeader(Header base) {
		super(HEADERNAME, base.getName(), base.getValue());
	}

	@Override
	protected void parseHeaderValue(String value) throws ParseException {
		HeaderParser parser = new HeaderParser(value);

		parser.skipOptionalWhitespace();
		parser.consumeChar('<');
		// Everything up to the first '>' becomes the id, so "<>" gives an empty id. If there is no
		// '>' or nothing follows '<', the input runs out and CharParser throws
		// IllegalStateException, which the Header constructor passes on unwrapped.
		id = parser.consumeUntil(CharParser.singleChar('>'));
		parser.consumeChar('>');
		parser.skipOptionalWhitespace();
	}

	public String getId() {
		return id;
	}

	@Override
	protected void extendXmlElement(Element base) {
		addTo(base, "Id", id);

		Attribute urlVersion = new Attribute("asUrl", "cid:" + id);
		base.getFirstChildElement("Id").addAttribute(urlVersion);
	}

	public static ContentIdHeader fromElement(Element base) {
		Optional<String> id = getTextFromChild(base, "Id");

		if (!id.isPresent()) {
			throw new IllegalArgumentException("mandatory element Id is missing");
		}

		// split drops trailing empty strings, so "a@" yields only the local part a, while "a@b@c"
		// gives three parts and is rejected.
		String[] parts = id.get().split("@");

		if (parts.length > 2) {
			throw new IllegalArgumentException("ID contains too many @: " + id.get());
		}

		String localPart = parts[0];
		String domainPart = null;
		if (parts.length > 1) {
			domainPart = parts[1];
		}

		String value = makeValue(localPart, domainPart);

		return new ContentIdHeader(new Header(HEADERNAME, value));
	}

	private static String makeValue(String localPart, String domainPart) {
		HeaderValueWriter hvw = new HeaderValueWriter();

		hvw.write('<');
		hvw.writeTokenOrQuotedString(localPart);
		if (domainPart != null) {
			hvw.write("@");
			hvw.writeToken(domainPart);
		}
		hvw.write('>');

		return hvw.toString();
	}

}
