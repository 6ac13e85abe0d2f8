/*
 * Builds a stream message whose body is a single bytes field, either from a byte array or from
 * everything left in an input stream.
 */
package de.lanritro.integration.adapter.jms.fw;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.StreamMessage;
import javax.naming.NamingException;

/**
 * Builds stream messages in the session of a JMS context. The content is written as one byte
 * array field.
 */
public class StreamMessageFactory {

	private StreamMessageFactory() {
	}

	public static StreamMessage createMessage(Context jctx, Map<String, String> headers, byte[] content)
			throws JMSException, NamingException {
		StreamMessage msg = jctx.getSession().createStreamMessage();
		// A reader must use readBytes to get this one field back.
		msg.writeBytes(content);
		Headers.apply(jctx, msg, headers);
		return msg;
	}

	/**
	 * The stream is read to its end; it is not closed.
	 */
	public static StreamMessage createMessage(Context jctx, Map<String, String> headers, InputStream in)
			throws JMSException, NamingException, IOException {
		// The whole stream is held in memory before the message is built.
		return createMessage(jctx, headers, in.readAllBytes());
	}
}
