/*
 * Parses a content-type value into a lowercased type/subtype and its parameters, exports both to
 * XML, and rebuilds a header from XML or from of(mediaType, parameters). Every construction path
 * ends in the checking Header constructor, which calls parseHeaderValue, so the stored value is
 * text this class has just parsed back. The String overload of readMediaType normalizes media
 * types supplied from outside before they are written.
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
public class ContentTypeHeader extends Header {

	private static final String HEADERNAME = "content-type";

	private String mediaType;
	/**
	 * Filled by parseHeaderValue while the superclass constructor runs, so these fields must not
	 * get initializers.
	 */
	private List<Map.Entry<String, String>> parameters;

	public ContentTypeHeader(Header base) {
		super(HEADERNAME, base.getName(), base.getValue());
	}

	@Override
	protected void parseHeaderValue(String value) throws ParseException {
		HeaderParser parser = new HeaderParser(value);

		parser.skipOptionalWhitespace();
		mediaType = readMediaType(parser);
		parser.skipOptionalWhitespace();
		parameters = parser.readOptionalTokenEqualsWordPairs(String::toLowerCase);
	}

	/**
	 * Accepts only a complete type/subtype. Leftover text after optional trailing whitespace, or
	 * any ParseException, becomes an IllegalArgumentException that carries the input.
	 */
	private static String readMediaType(String mediaType) {
		try {
			HeaderParser parser = new HeaderParser(mediaType);
			String type;

			type = readMediaType(parser);

			parser.skipOptionalWhitespace();

			if (!parser.finished()) {
				throw new IllegalArgumentException("mediaType is malformed: " + mediaType);
			}

			return type;

		} catch (ParseException e) {
			throw new IllegalArgumentException("mediaType is malformed: " + mediaType, e);
		}
	}

	private static String readMediaType(HeaderParser parser) throws ParseException {
		String mainType = parser.readMandatoryToken();
		parser.skipOptionalWhitespace();
		parser.consumeChar('/');
		parser.skipOptionalWhitespace();
		String subType = parser.readMandatoryToken();
		// Whitespace around the slash is allowed and both halves are lowercased, so "Text / HTML"
		// gives "text/html".
		return mainType.toLowerCase() + "/" + subType.toLowerCase();
	}

	public String getMediaType() {
		return mediaType;
	}

	public List<Map.Entry<String, String>> getParameters() {
		return parameters;
	}

	@Override
	protected void extendXmlElement(Element base) {

		addTo(base, "Type", mediaType);

		for (Map.Entry<String, String> entry : this.parameters) {
			Element parameter = new Element("Parameter");
			addTo(parameter, "Name", entry.getKey());
			addTo(parameter, "Value", entry.getValue());
			base.appendChild(parameter);
		}
	}

	public static ContentTypeHeader fromElement(Element base) {
		Optional<String> mediaType = getTextFromChild(base, "Type");

		if (!mediaType.isPresent()) {
			throw new IllegalArgumentException("mandatory element Type is missing");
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

		// The XML Type text is normalized here, so text such as "text" with no subtype fails with
		// IllegalArgumentException before anything is written.
		String value = makeValue(readMediaType(mediaType.get()), parameters);

		return new ContentTypeHeader(new Header(HEADERNAME, value));
	}

	private static String makeValue(String mediaType, List<Map.Entry<String, String>> parameters) {
		// Every value written starts with a lowercase type/subtype; text already in that form
		// comes back unchanged.
		mediaType = readMediaType(mediaType);

		HeaderValueWriter hvw = new HeaderValueWriter();
		hvw.write(mediaType);

		for (Map.Entry<String, String> param : parameters) {
			hvw.write(';');
			hvw.writeWhitespace();
			hvw.writeToken(param.getKey());
			hvw.write('=');
			hvw.writeTokenOrQuotedString(param.getValue());
		}

		return hvw.toString();
	}

	/**
	 * Builds from values given in code: a media type such as "TEXT/plain" is normalized,
	 * parameters are written in list order, and the constructor then parses the header again.
	 */
	public static ContentTypeHeader of(String mediaType, List<Map.Entry<String, String>> parameters) {
		mediaType = readMediaType(mediaType);
		String value = makeValue(mediaType, parameters);
		return new ContentTypeHeader(new Header(HEADERNAME, value));
	}

}
