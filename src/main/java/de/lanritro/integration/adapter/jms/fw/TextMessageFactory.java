/*
 * Builds a text message in the context's session and then applies the header map through
 * Headers.apply.
 */
package de.lanritro.integration.adapter.jms.fw;

import java.util.Map;

import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.naming.NamingException;

/**
 * Builds text messages in the session of a JMS context.
 */
public class TextMessageFactory {

	private TextMessageFactory() {
	}

	public static TextMessage createMessage(Context jctx, Map<String, String> headers, String text)
			throws JMSException, NamingException {
		// The text is set at creation, before the headers.
		TextMessage msg = jctx.getSession().createTextMessage(text);
		Headers.apply(jctx, msg, headers);
		return msg;
	}
}
