/*
 * Represents a cookie header as an ordered list of name/value pairs. It parses them with its own
 * set of special characters and writes them back as pairs separated by ';' and whitespace. As in
 * the other header classes, fromElement and of both build a value string and let the checking
 * constructor parse it again.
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
public class CookieHeader extends Header {

	private static final String HEADERNAME = "cookie";
	/**
	 * Only this class passes these to HeaderParser; unlike Header.isSpecial, the set leaves out
	 * characters such as '/', '@' and '('.
	 */
	private static final char[] COOKIE_SPECIAL_CHARACTERS = { '=', '"', ',', ';', '\\' };

	private List<Map.Entry<String, String>> cookies;

	public CookieHeader(Header base) {
		super(HEADERNAME, base.getName(), base.getValue());
	}

	@Override
	protected void parseHeaderValue(String value) throws ParseException {
		HeaderParser parser = new HeaderParser(value, COOKIE_SPECIAL_CHARACTERS);

		// No whitespace is skipped first, unlike the other header classes, and the function
		// argument is String::toString, which returns a string unchanged.
		cookies = parser.readMandaroryTokenEqualsWordPairs(String::toString);
	}

	public List<Map.Entry<String, String>> getCookies() {
		return cookies;
	}

	@Override
	protected void extendXmlElement(Element base) {

		for (Map.Entry<String, String> entry : this.cookies) {
			Element parameter = new Element("Cookie");
			addTo(parameter, "Name", entry.getKey());
			addTo(parameter, "Value", entry.getValue());
			base.appendChild(parameter);
		}
	}

	public static CookieHeader fromElement(Element base) {

		Elements childElements = base.getChildElements("Cookie");

		List<Map.Entry<String, String>> cookies = new ArrayList<>(childElements.size());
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

			cookies.add(new AbstractMap.SimpleImmutableEntry<String, String>(nameContent.get(), valueContent.get()));
		}

		String value = makeValue(cookies);

		return new CookieHeader(new Header(HEADERNAME, value));
	}

	private static String makeValue(List<Map.Entry<String, String>> cookies) {
		// An empty list gives an empty value, which is then handed as is to the parsing
		// constructor.
		if (cookies.isEmpty()) {
			return "";
		}

		HeaderValueWriter hvw = new HeaderValueWriter();

		Map.Entry<String, String> first = cookies.get(0);
		// The first cookie has no separator in front of it. For a single cookie, subList(1, 1) is
		// empty. For [(a,1),(b,2)] the output is a=1, then ';', whitespace and b=2.
		List<Map.Entry<String, String>> remainingCookies = cookies.subList(1, cookies.size());

		writeCookie(hvw, first);

		for (Map.Entry<String, String> cookie : remainingCookies) {
			hvw.write(';');
			hvw.writeWhitespace();
			writeCookie(hvw, cookie);
		}

		return hvw.toString();
	}

	private static void writeCookie(HeaderValueWriter hvw, Map.Entry<String, String> cookie) {
		hvw.writeToken(cookie.getKey());
		hvw.write('=');
		hvw.writeTokenOrQuotedString(cookie.getValue());
	}

	public static CookieHeader of(List<Map.Entry<String, String>> cookies) {
		String value = makeValue(cookies);
		return new CookieHeader(new Header(HEADERNAME, value));
	}
}
