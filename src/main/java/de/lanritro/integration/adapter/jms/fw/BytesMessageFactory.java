/*
 * Creates a bytes message from the session of a Context. It writes the body first and then applies
 * the headers through Headers, which may look up JMSReplyTo in the context's naming context.
 */
package de.lanritro.integration.adapter.jms.fw;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.naming.NamingException;

/**
 * Builds bytes messages in the session of a JMS context.
 */
public class BytesMessageFactory {

	private BytesMessageFactory() {
	}

	public static BytesMessage createMessage(Context jctx, Map<String, String> headers, byte[] content)
			throws JMSException, NamingException {
		BytesMessage msg = jctx.getSession().createBytesMessage();
		msg.writeBytes(content);
		Headers.apply(jctx, msg, headers);
		return msg;
	}

	/**
	 * The stream is read to its end; it is not closed.
	 */
	public static BytesMessage createMessage(Context jctx, Map<String, String> headers, InputStream in)
			throws JMSException, NamingException, IOException {
		// The whole stream is held in memory before the message is built.
		return createMessage(jctx, headers, in.readAllBytes());
	}
}
