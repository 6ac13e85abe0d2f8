/*
 * Models one header as a lowercased name and a value, built from a raw header line of bytes, from
 * a name/value string pair or from an XML Header element. Two static maps, keyed by lowercase
 * names, pick the subclass for string input and for XML input; names not in them stay plain Header
 * objects and are not parsed. Subclasses parse in parseHeaderValue, which the checking constructor
 * calls, and add their XML children in extendXmlElement, which asXmlElement calls after Name and
 * Value.
 */
package de.lanritro.integration.adapter.mimemultipart;

import de.lanritro.Copyright;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Pattern;

import nu.xom.Element;

@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class Header {

	private static final Pattern REGEX_LINEBREAK = Pattern.compile("[\r\n]+");
	private static final byte COLON = ':';

	private static final Map<String, Function<Header, ? extends Header>> valueConstructors = new HashMap<>();
	private static final Map<String, Function<Element, ? extends Header>> elementConstructors = new HashMap<>();
	static {
		valueConstructors.put("cookie", CookieHeader::new);
		valueConstructors.put("content-type", ContentTypeHeader::new);
		valueConstructors.put("content-id", ContentIdHeader::new);
		valueConstructors.put("content-disposition", ContentDispositionHeader::new);

		elementConstructors.put("cookie", CookieHeader::fromElement);
		elementConstructors.put("content-type", ContentTypeHeader::fromElement);
		elementConstructors.put("content-id", ContentIdHeader::fromElement);
		elementConstructors.put("content-disposition", ContentDispositionHeader::fromElement);
	}

	public static Header from(ByteString headerline) {
		byte firstByte = headerline.byteAt(0);
		if (isWhitespace(firstByte)) {
			throw new IllegalArgumentException(
					"a header line must not start with whitespace, did you forget to unfold the header lines?");
		}

		if (!isTokenChar(firstByte)) {
			throw new IllegalArgumentException("the header line does not start with a valid character for a header name.");
		}

		int i;
		// The name runs up to the first non-token byte. For "Content-Type : text/plain \t" that is
		// Content-Type; the space before the colon is skipped, and the value below is trimmed to
		// text/plain.
		for (i = 0; i < headerline.length(); i++) {
			if (!isTokenChar(headerline.byteAt(i))) {
				break;
			}
		}

		ByteString headerName = headerline.substring(0, i);

		for (; i < headerline.length(); i++) {
			if (!isWhitespace(headerline.byteAt(i))) {
				break;
			}
		}

		if (i == headerline.length()) {
			throw new IllegalArgumentException("the header line does not contain a COLON.");
		}

		if (headerline.byteAt(i) != COLON) {
			throw new IllegalArgumentException("expected a COLON (58) after the header name, but found "
					+ headerline.byteAt(i));
		}

		i++;// Skip the colon

		for (; i < headerline.length(); i++) {
			if (!isWhitespace(headerline.byteAt(i))) {
				break;
			}
		}

		ByteString headerValue = headerline.substring(i, headerline.length());

		// Only tab and space count as whitespace, so trailing CR or LF bytes stay here and are
		// removed later by unfold.
		int end;
		for (end = headerValue.length() - 1; end >= 0; end--) {
			if (!isWhitespace(headerValue.byteAt(end))) {
				break;
			}
		}

		headerValue = headerValue.substring(0, end + 1);

		return from(headerName.toString(Adapter.ENCODING), headerValue.toString(Adapter.ENCODING));
	}

	public static Header from(String name, String value) {
		Header rawHeader = new Header(name, unfold(value));
		// Lookup uses the lowercased name, so Content-Type reaches ContentTypeHeader. Unknown
		// names map to identity and keep the unparsed raw header.
		return valueConstructors.getOrDefault(rawHeader.getName(), Function.identity()).apply(rawHeader);
	}

	private static String unfold(String value) {
		// Removes every CR/LF run but keeps the whitespace that follows it, so "a\r\n b" becomes
		// "a b".
		return REGEX_LINEBREAK.matcher(value).replaceAll("");
	}

	public Header(Element base) {
		name = getHeaderNameFromXml(base);
		value = getTextFromChild(base, "Value").orElse("");
	}

	protected static String getHeaderNameFromXml(Element base) {
		Optional<String> nameContent = getTextFromChild(base, "Name");
		return nameContent.orElseThrow(() -> new IllegalArgumentException("Header is missing a Name")).toLowerCase();
	}

	/**
	 * Empty when base is null or has no such child; a child that exists but has no text gives an
	 * empty string.
	 */
	protected static Optional<String> getTextFromChild(Element base, String name) {
		return Optional.ofNullable(base).map(e -> e.getFirstChildElement(name)).map(Element::getValue);
	}

	private static boolean isWhitespace(byte b) {
		return b == 0x09 || b == 0x20;
	}

	private static boolean isTokenChar(byte b) {

		return isVChar(b) && !isSpecial(b);
	}

	private static boolean isVChar(byte b) {
		return b >= 0x21 && b <= 0x7E;
	}

	private static boolean isSpecial(byte b) {
		switch (b) {
		case '(':
		case ')':
		case '<':
		case '>':
		case '@':
		case ',':
		case ';':
		case ':':
		case '\\':
		case '"':
		case '/':
		case '[':
		case ']':
		case '?':
		case '=':
		case '{':
		case '}':
			return true;
		default:
			return false;
		}
	}

	private String name;
	private String value;

	protected Header(String expectedName, String name, String value) {
		this.name = nameCheck(expectedName, name);
		this.value = value;

		// parseHeaderValue runs before the subclass constructor body and its field initializers,
		// so a subclass field set there survives only if it has no initializer. A ParseException
		// becomes an IllegalArgumentException that names the header.
		try {
			parseHeaderValue(value);
		} catch (ParseException e) {
			throw new IllegalArgumentException(this.name + " value is malformed: " + value, e);
		}
	}

	protected void parseHeaderValue(String value) throws ParseException {
	}

	protected void extendXmlElement(Element base) {
	}

	private static String nameCheck(String expectedName, String name) {
		assert expectedName != null;

		if (name == null) {
			throw new NullPointerException("name must not be null");
		}

		String loweredName = name.toLowerCase();

		if (!expectedName.equals(loweredName)) {
			throw new IllegalArgumentException("unexpected header name, expected " + expectedName + " but got: " + name);
		}
		return loweredName;
	}

	/**
	 * Stores the lowercased name without parsing; from(String, String) and the subclass factories
	 * use it as a raw carrier.
	 */
	protected Header(String name, String value) {
		this.name = name.toLowerCase();
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public final Element asXmlElement() {
		Element base = new Element("Header");
		addTo(base, "Name", name);
		addTo(base, "Value", value);
		extendXmlElement(base);
		return base;
	}

	/**
	 * A null text yields an empty element, which getTextFromChild reads back as an empty string
	 * rather than an empty Optional.
	 */
	protected void addTo(Element container, String childName, String text) {
		Element content = new Element(childName);
		if (text != null) {
			content.appendChild(text);
		}
		container.appendChild(content);
	}

	public static Header from(Element base) {
		Objects.requireNonNull(base, "base element is required.");

		Optional<String> name = getTextFromChild(base, "Name");

		// The Name text is looked up as written, without lowercasing, so only lowercase names
		// reach the subclass factories. A missing Name maps to Header::new, whose constructor then
		// throws.
		return elementConstructors.getOrDefault(name.orElse(null), Header::new).apply(base);
	}

	@Override
	public String toString() {
		return name + ": " + value;
	}
}
