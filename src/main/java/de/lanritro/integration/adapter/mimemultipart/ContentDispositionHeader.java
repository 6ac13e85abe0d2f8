/*
 * Parses a content-disposition value into a disposition token and an ordered list of name/value
 * parameters, and converts between that form and an XML Header element. The constructor passes the
 * raw header to Header's checking constructor, which lowercases and compares the name and then
 * calls parseHeaderValue. fromElement goes the other way: it writes a header value text with
 * makeValue and parses it again through that same constructor, so fields built from XML always
 * come from a fresh parse.
 */
package de.lanritro.integration.adapter.mimemultipart;

import de.lanritro.Copyright;

import java.text.ParseException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import nu.xom.Element;
import nu.xom.Elements;

@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class ContentDispositionHeader extends Header {

	private static final String HEADERNAME = "content-disposition";

	private String disposition;
	/**
	 * Kept in input order, so duplicate names stay. There is no field initializer because
	 * parseHeaderValue fills these fields from inside the superclass constructor, and an
	 * initializer would run afterwards and overwrite them.
	 */
	private List<Map.Entry<String, String>> parameters;

	public ContentDispositionHeader(Header base) {
		super(HEADERNAME, base.getName(), base.getValue());
	}

	@Override
	protected void parseHeaderValue(String value) throws ParseException {
		HeaderParser parser = new HeaderParser(value);

		parser.skipOptionalWhitespace();
		disposition = parser.readMandatoryToken();
		parser.skipOptionalWhitespace();
		// The pair reader gets String::toLowerCase as its function argument; CookieHeader passes
		// String::toString instead.
		parameters = parser.readOptionalTokenEqualsWordPairs(String::toLowerCase);
	}

	public String getDisposition() {
		return disposition;
	}

	public List<Map.Entry<String, String>> getParameters() {
		return parameters;
	}

	@Override
	protected void extendXmlElement(Element base) {

		addTo(base, "Disposition", disposition);

		for (Map.Entry<String, String> entry : this.parameters) {
			Element parameter = new Element("Parameter");
			addTo(parameter, "Name", entry.getKey());
			addTo(parameter, "Value", entry.getValue());
			base.appendChild(parameter);
		}
	}

	public static ContentDispositionHeader fromElement(Element base) {
		Optional<String> disposition = getTextFromChild(base, "Disposition");

		// Parameters are optional, but a missing Disposition child is rejected before any value
		// text is built.
		if (!disposition.isPresent()) {
			throw new IllegalArgumentException("mandatory element Dispostion is missing");
		}

		Elements childElements = base.getChildElements("Parameter");

		List<Map.Entry<String, String>> parameters = new ArrayList<>(childElements.size());
		for (int i = 0; i < childElements.size(); i++) {
			Element child = childElements.get(i);

			Optional<String> nameContent = getTextFromChild(child, "Name");
			Optional<String> valueContent = getTextFromChild(child, "Value");

			if (!nameContent.isPresent()) {
				throw new IllegalArgumentException("Parameter is missing mandatory element Name");
			}
			if (!valueContent.isPresent()) {
				throw new IllegalArgumentException("Parameter is missing mandatory element Value");
			}

			parameters.add(new AbstractMap.SimpleImmutableEntry<String, String>(nameContent.get(), valueContent.get()));
		}

		String value = makeValue(disposition.get(), parameters);

		return new ContentDispositionHeader(new Header(HEADERNAME, value));
	}

	/**
	 * Writes the disposition, then for each pair in list order a ';', whitespace, the key as a
	 * token, '=' and the value as a token or quoted string.
	 */
	private static String makeValue(String disposition, List<Map.Entry<String, String>> parameters) {
		HeaderValueWriter hvw = new HeaderValueWriter();

		hvw.writeToken(disposition);

		for (Map.Entry<String, String> param : parameters) {
			hvw.write(';');
			hvw.writeWhitespace();
			hvw.writeToken(param.getKey());
			hvw.write('=');
			hvw.writeTokenOrQuotedString(param.getValue());
		}

		return hvw.toString();
	}

}
