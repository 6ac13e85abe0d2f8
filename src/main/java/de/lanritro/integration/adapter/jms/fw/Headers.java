/*
 * Package-private helper used by the message factories to copy a name/value map onto a message.
 * Names are compared case-sensitively.
 */
package de.lanritro.integration.adapter.jms.fw;

import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.naming.NamingException;

/**
 * Puts name/value headers on a message built by the message factories.
 */
final class Headers {

	private Headers() {
	}

	/**
	 * JMSCorrelationID and JMSType are set as headers, JMSReplyTo names a destination that is
	 * looked up in the naming context of the JMS context, JMSXGroupID and JMSXGroupSeq (an
	 * integer) are set as the group properties. Every other name starting with "JMS" is a header
	 * the provider sets on sending (JMSMessageID, JMSTimestamp, JMSPriority, ...) and is left out,
	 * so headers of a received message can be given back unchanged. All other names become string
	 * properties.
	 */
	static void apply(Context jctx, Message msg, Map<String, String> headers)
			throws JMSException, NamingException {
		// A null map leaves the message unchanged.
		if (headers == null) {
			return;
		}
		for (Map.Entry<String, String> header : headers.entrySet()) {
			String name = header.getKey();
			String value = header.getValue();
			if (name.equals("JMSCorrelationID")) {
				msg.setJMSCorrelationID(value);
			} else if (name.equals("JMSType")) {
				msg.setJMSType(value);
			} else if (name.equals("JMSReplyTo")) {
				// The lookup result is cast to Destination, so the JNDI name must name a queue or
				// topic.
				msg.setJMSReplyTo((Destination) jctx.getNamingContext().lookup(value));
			} else if (name.equals("JMSXGroupID")) {
				msg.setStringProperty(name, value);
			} else if (name.equals("JMSXGroupSeq")) {
				// The value is trimmed before parsing, so " 3 " gives 3; a non-number throws
				// NumberFormatException.
				msg.setIntProperty(name, Integer.parseInt(value.trim()));
			} else if (!name.startsWith("JMS")) {
				msg.setStringProperty(name, value);
			}
		}
	}
}
