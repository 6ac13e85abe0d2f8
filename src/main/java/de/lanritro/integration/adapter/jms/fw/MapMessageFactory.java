/*
 * Converts between map messages and an XML body of typed entry elements. createMessage parses each
 * entry's text into the Java type named by its type attribute. appendEntries writes each map value
 * back with a type name that toValue reads again, so a map round-trips through XML.
 */
package de.lanritro.integration.adapter.jms.fw;

import java.util.Base64;
import java.util.Enumeration;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.naming.NamingException;

import org.dom4j.Element;

/**
 * Builds map messages from XML and writes their entries back as XML. A map body holds one element
 * per entry:
 * 
 * <pre>
 * &lt;body&gt;
 *   &lt;entry name="amount" type="int"&gt;12&lt;/entry&gt;
 *   &lt;entry name="text"&gt;hello&lt;/entry&gt;
 * &lt;/body&gt;
 * </pre>
 * 
 * The type is one of string (the default), boolean, byte, short, int, long, float, double, char
 * and bytes (base64 content).
 */
public class MapMessageFactory {

	private MapMessageFactory() {
	}

	/**
	 * A null body gives an empty map message.
	 */
	public static MapMessage createMessage(Context jctx, Map<String, String> headers, Element body)
			throws JMSException, NamingException {
		MapMessage msg = jctx.getSession().createMapMessage();
		if (body != null) {
			for (Element entry : body.elements("entry")) {
				// Entries are set in document order, so a repeated name keeps the value of its
				// last element.
				msg.setObject(entry.attributeValue("name"), toValue(entry.attributeValue("type"), entry.getText()));
			}
		}
		Headers.apply(jctx, msg, headers);
		return msg;
	}

	/**
	 * Adds one entry element per map entry of the message to the body element.
	 */
	public static void appendEntries(Element body, MapMessage msg) throws JMSException {
		Enumeration<?> names = msg.getMapNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			Object value = msg.getObject(name);
			Element entry = body.addElement("entry").addAttribute("name", name);
			// byte[] is checked first because its class name would not give the type name bytes.
			if (value instanceof byte[]) {
				entry.addAttribute("type", "bytes").setText(Base64.getEncoder().encodeToString((byte[]) value));
			} else if (value != null) {
				entry.addAttribute("type", typeName(value)).setText(value.toString());
			}
		}
	}

	private static Object toValue(String type, String text) throws JMSException {
		// String text is taken untrimmed, so surrounding whitespace is kept; numeric and boolean
		// text is trimmed first.
		if (type == null || type.equals("string")) {
			return text;
		}
		switch (type) {
		case "boolean":
			// Any text other than true, in any case, gives false rather than an error.
			return Boolean.valueOf(text.trim());
		case "byte":
			return Byte.valueOf(text.trim());
		case "short":
			return Short.valueOf(text.trim());
		case "int":
			return Integer.valueOf(text.trim());
		case "long":
			return Long.valueOf(text.trim());
		case "float":
			return Float.valueOf(text.trim());
		case "double":
			return Double.valueOf(text.trim());
		case "char":
			// Only the first char counts, e.g. "xy" gives 'x'; empty text throws
			// StringIndexOutOfBoundsException.
			return text.charAt(0);
		case "bytes":
			return Base64.getMimeDecoder().decode(text);
		default:
			throw new JMSException("Unknown map entry type: " + type);
		}
	}

	private static String typeName(Object value) {
		// getSimpleName would give integer and character for these two, which toValue does not
		// accept.
		if (value instanceof Integer) {
			return "int";
		}
		if (value instanceof Character) {
			return "char";
		}
		// Boolean, Byte, Short, Long, Float, Double and String
		return value.getClass().getSimpleName().toLowerCase();
	}
}
