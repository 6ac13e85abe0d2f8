package de.lanritro.integration.adapter.jms;

import de.lanritro.integration.adapter.jms.fw.BytesMessageFactory;
import de.lanritro.integration.adapter.jms.fw.Context;
import de.lanritro.integration.adapter.jms.fw.MapMessageFactory;
import de.lanritro.integration.adapter.jms.fw.StreamMessageFactory;
import de.lanritro.integration.adapter.jms.fw.TextMessageFactory;
import de.lanritro.integration.adapter.jms.fw.UnknownMessageTypeException;
import de.lanritro.integration.util.x4documents.X4Document;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.naming.NamingException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * 
 * Interprets xml format of input
 */

public class InputFormatInterpreter {

	private InputFormatInterpreter() {
		// no instance allowed
	}

	public static Collection<Message> interpretInputXML(Context jctx,
			Map<String, Object> params, X4Document x4doc)
			throws DocumentException,
			UnknownMessageTypeException, IOException, JMSException,
			NamingException {
		Collection<Message> coll = new ArrayList<Message>();

		Document doc = x4doc.getAsDocument();
		Enumeration<Element> en = InputFormat.enumeration(doc);

		while (en.hasMoreElements()) {
			Element nd = en.nextElement();

			InputDocProcessor idp = new InputDocProcessor(nd);

			// A blank type falls back to "text".
			String type = (idp.getType() != null && idp.getType().trim()
					.length() > 0) ? idp.getType() : "text";
			Map<String, String> headers = idp.getHeaders();

			// "map" is matched case sensitively, so "MAP" reaches getMessage and fails as an
			// unknown type.
			if (type.equals("map")) {// treat serialized MapMessage objects as
										// xml
				Element body = nd.element("body");
				// The body element is passed as is and may be null when the message has none.
				coll.add(MapMessageFactory.createMessage(jctx, headers, body));
			} else {
				if (idp.isBinContent()) {
					byte[] bin=null;
					try {
						bin = idp.decodeBinContent();
					} catch (IllegalArgumentException e) {
						// A base64 error is rethrown as a DocumentException so it is treated like
						// any other bad input document.
						throw new DocumentException(e);
					}
					coll.add(getMessage(jctx, type, headers, bin));
				} else {

					String txt = idp.getTextContent();
					coll.add(getMessage(jctx, type, headers, txt));
				}
			}
		}

		return coll;
	}

	/**
	 * returns message with specified type
	 * 
	 * @param jctx
	 * @param type
	 *            message type
	 * @param headers
	 *            map of message headers
	 * @param content
	 *            message content
	 * @return the JMS message
	 * @throws UnknownMessageTypeException
	 * @throws JMSException
	 * @throws NamingException
	 */
	private static Message getMessage(Context jctx, String type, Map<String, String> headers,
			byte[] content) throws UnknownMessageTypeException, JMSException,
			NamingException {

		if (type.equalsIgnoreCase("text")) {
			// Decoded bytes become text in the platform default charset.
			return TextMessageFactory.createMessage(jctx, headers,
					new String(content));
		}

		if (type.equalsIgnoreCase("bytes")) {
			return BytesMessageFactory.createMessage(jctx, headers,
					content);
		}

		if (type.equalsIgnoreCase("stream")) {
			return StreamMessageFactory.createMessage(jctx, headers,
					content);
		}

		throw new UnknownMessageTypeException(type);
	}

	/**
	 * NOTE: only use this method when your input is not binary
	 * 
	 * @param jctx
	 * @param type
	 * @param headers
	 * @param content
	 * @return the JMS message
	 * @throws UnknownMessageTypeException
	 * @throws IOException
	 * @throws JMSException
	 * @throws NamingException
	 */
	private static Message getMessage(Context jctx, String type, Map<String, String> headers,
			String content) throws UnknownMessageTypeException, IOException,
			JMSException, NamingException {

		if (type.equalsIgnoreCase("text")) {
			return TextMessageFactory.createMessage(jctx, headers, content);
		}

		// NOTE: only call this when the input is not binary, as we use
		// getBytes with default encoding!
		if (type.equalsIgnoreCase("bytes")) {
			// The same default charset applies to bytes and stream content given as text.
			return BytesMessageFactory.createMessage(jctx, headers,
					new ByteArrayInputStream(content.getBytes()));
		}

		// NOTE: only call this when the input is not binary, as we use
		// getBytes with default encoding!
		if (type.equalsIgnoreCase("stream")) {
			return StreamMessageFactory.createMessage(jctx, headers,
					new ByteArrayInputStream(content.getBytes()));
		}
		throw new UnknownMessageTypeException(type);
	}

}
