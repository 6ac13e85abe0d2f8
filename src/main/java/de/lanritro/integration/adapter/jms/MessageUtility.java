/*
 * Static helpers for the JMS adapter's send and receive paths. The sending side reads flags and
 * headers from the string parameter map, builds a typed message from an X4Document, and sends or
 * publishes it through a Context. The receiving side takes messages from a receiver, subscriber or
 * browser of a Context and turns them into a <messages> XML document, a <count> document, or raw
 * body bytes with a matching encoding and MIME type. Each call needs the Context to hold the
 * matching JMS object, or it throws ContextException. The class keeps no state of its own.
 */
package de.lanritro.integration.adapter.jms;

import de.lanritro.integration.adapter.jms.fw.Approach;
import de.lanritro.integration.adapter.jms.fw.BytesMessageFactory;
import de.lanritro.integration.adapter.jms.fw.Context;
import de.lanritro.integration.adapter.jms.fw.ContextException;
import de.lanritro.integration.adapter.jms.fw.MapMessageFactory;
import de.lanritro.integration.adapter.jms.fw.StreamMessageFactory;
import de.lanritro.integration.adapter.jms.fw.TextMessageFactory;
import de.lanritro.integration.adapter.jms.fw.UnknownMessageTypeException;
import de.lanritro.integration.util.PropertyParser;
import de.lanritro.integration.util.XML10Support;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageEOFException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.naming.NamingException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Reads the JMS adapter parameters, sends and receives messages through a {@link Context} and
 * turns received messages into documents. Messages as XML have the format of the send input (see
 * {@link InputFormatInterpreter}):
 * 
 * <pre>
 * &lt;messages&gt;
 *   &lt;message type="text|bytes|stream|map|object|message"&gt;
 *     &lt;headers&gt;&lt;header&gt;&lt;name&gt;JMSMessageID&lt;/name&gt;&lt;value&gt;...&lt;/value&gt;&lt;/header&gt;...&lt;/headers&gt;
 *     &lt;body base64="true"&gt;...&lt;/body&gt;
 *   &lt;/message&gt;
 * &lt;/messages&gt;
 * </pre>
 */
public class MessageUtility {

	/**
	 * Chunk size for copying a bytes message body. Any positive size gives the same bytes; only
	 * the number of readBytes calls changes.
	 */
	private static final int BUFF_SIZE = 4096;

	private MessageUtility() {
	}

	/**
	 * "topic" (any case) selects topics, anything else queues.
	 */
	public static Approach getApproach(Map<String, Object> params) {
		String approach = (String) params.get("approach");
		// Trimmed and case-insensitive: " Topic " gives TOPIC, while null, empty, "queue" or a
		// typo such as "topics" all give QUEUE.
		if (approach != null && approach.trim().equalsIgnoreCase("topic")) {
			return Approach.TOPIC;
		}
		return Approach.QUEUE;
	}

	public static boolean getTransacted(Map<String, Object> params) {
		// See flag: only a text equal to "true", ignoring case and surrounding blanks, makes this
		// true.
		return flag(params, "transacted");
	}

	public static boolean getDurable(Map<String, Object> params) {
		return flag(params, "durable");
	}

	/**
	 * The "headers" parameter as "name=value" entries separated by ';' or line breaks.
	 */
	public static Map<String, String> getHeaders(Map<String, Object> params) {
		return PropertyParser.parse((String) params.get("headers"));
	}

	/**
	 * Builds one message from the document. The "message_type" parameter selects text (the
	 * default; the document as text), bytes or stream (the document's bytes) or map (the root
	 * element holds the entries, see {@link MapMessageFactory}).
	 */
	public static Message getMessage(Context jctx, Map<String, Object> params, Map<String, String> headers,
			X4Document doc) throws UnknownMessageTypeException, JMSException, NamingException, DocumentException {
		String type = (String) params.get("message_type");
		// A missing or blank type means text; otherwise the trimmed value is compared ignoring
		// case, so " Bytes " selects the bytes branch.
		type = (type == null || type.trim().isEmpty()) ? "text" : type.trim();

		if (type.equalsIgnoreCase("text")) {
			return TextMessageFactory.createMessage(jctx, headers, doc.getAsString());
		}
		if (type.equalsIgnoreCase("bytes")) {
			return BytesMessageFactory.createMessage(jctx, headers, doc.getAsByteArray());
		}
		if (type.equalsIgnoreCase("stream")) {
			return StreamMessageFactory.createMessage(jctx, headers, doc.getAsByteArray());
		}
		if (type.equalsIgnoreCase("map")) {
			return MapMessageFactory.createMessage(jctx, headers, doc.getAsDocument().getRootElement());
		}
		// Reached for any other value, for example "object", which the receiving side can read but
		// this method cannot build.
		throw new UnknownMessageTypeException(type);
	}

	public static void sendMessage(Context jctx, Map<String, Object> params, Message msg)
			throws JMSException, ContextException {
		// The params argument is not read. The context must hold a queue sender; otherwise
		// getSender throws before anything is sent.
		jctx.getSender().send(msg);
	}

	public static void publishMessage(Context jctx, Map<String, Object> params, Message msg)
			throws JMSException, ContextException {
		// Needs a context holding a topic publisher; otherwise getPublisher throws
		// ContextException.
		jctx.getPublisher().publish(msg);
	}

	/**
	 * Receives the next message of the queue, waiting up to "timeout" milliseconds (empty or 0:
	 * without limit).
	 */
	public static Message receiveMessage(Context jctx, Map<String, Object> params)
			throws JMSException, ContextException, TimeoutExceededException {
		// A timeout of 0 or below blocks until a message arrives; see receive.
		return receive(jctx.getReceiver(), getTimeout(params));
	}

	/**
	 * Receives the next message of the topic subscription, waiting up to "timeout" milliseconds
	 * (empty or 0: without limit).
	 */
	public static Message getSubMessage(Context jctx, Map<String, Object> params)
			throws JMSException, ContextException, TimeoutExceededException {
		return receive(jctx.getSubscriber(), getTimeout(params));
	}

	/**
	 * Lists the messages of the queue without consuming them. A "timeout" (milliseconds, empty or
	 * 0: without limit) bounds the time spent reading the list.
	 */
	public static Enumeration<Message> browseMessages(Context jctx, Map<String, Object> params)
			throws JMSException, ContextException, TimeoutExceededException {
		long timeout = getTimeout(params);
		// The end time is computed even for a timeout of 0, but the check below is skipped in that
		// case.
		long end = System.currentTimeMillis() + timeout;
		List<Message> msgs = new ArrayList<Message>();
		Enumeration<?> en = jctx.getBrowser().getEnumeration();
		while (en.hasMoreElements()) {
			// The time is checked only before each element. With a timeout of 500, if 600 ms have
			// passed before the fifth message, the call throws and the four messages already read
			// are discarded.
			if (timeout > 0 && System.currentTimeMillis() > end) {
				throw new TimeoutExceededException("Listing the messages took longer than " + timeout + " ms.");
			}
			msgs.add((Message) en.nextElement());
		}
		// The list is read completely before returning, so the caller gets a finished snapshot
		// rather than the live browser enumeration.
		return Collections.enumeration(msgs);
	}

	/**
	 * The message as XML; with base64 the body (except of a map message) is base64 encoded, else
	 * it is text (bytes in the platform's default charset).
	 */
	public static Document saveMessageAsXML(Message msg, boolean base64) throws JMSException, IOException {
		Document doc = DOM4jUtils.createDocumentWithRootElement("messages");
		appendMessage(doc.getRootElement(), msg, base64);
		return doc;
	}

	/**
	 * All messages as XML; bodies other than text and map are base64 encoded.
	 */
	public static Document saveMessagesAsXML(Enumeration<Message> msgs) throws JMSException, IOException {
		Document doc = DOM4jUtils.createDocumentWithRootElement("messages");
		while (msgs.hasMoreElements()) {
			Message msg = msgs.nextElement();
			// The flag is true for every type except text and map. For a map it would have no
			// effect anyway, because appendMessage handles maps first.
			appendMessage(doc.getRootElement(), msg, !(msg instanceof TextMessage || msg instanceof MapMessage));
		}
		return doc;
	}

	/**
	 * &lt;count&gt;n&lt;/count&gt; with the number of messages.
	 */
	public static Document countMessages(Enumeration<Message> msgs) {
		// Reads the enumeration to its end, so it is used up afterwards. An empty enumeration
		// gives <count>0</count>.
		int count = 0;
		while (msgs.hasMoreElements()) {
			msgs.nextElement();
			count++;
		}
		Document doc = DOM4jUtils.createDocumentWithRootElement("count");
		doc.getRootElement().setText(Integer.toString(count));
		return doc;
	}

	/**
	 * Writes the body: text in UTF-8, a map as XML body element in UTF-8, the object of an object
	 * message serialized, the bytes of a bytes or stream message; a message without body writes
	 * nothing.
	 */
	public static void saveMessage(Message msg, OutputStream out) throws JMSException, IOException {
		if (msg instanceof TextMessage) {
			String text = ((TextMessage) msg).getText();
			if (text != null) {
				out.write(text.getBytes(StandardCharsets.UTF_8));
			}
		} else if (msg instanceof MapMessage) {
			Document doc = DOM4jUtils.createDocumentWithRootElement("body");
			MapMessageFactory.appendEntries(doc.getRootElement(), (MapMessage) msg);
			DOM4jUtils.writeDocument(out, doc);
		} else if (msg instanceof ObjectMessage) {
			// The object stream is flushed, because it buffers, but it is not closed, so the
			// caller's stream stays open for further writes.
			ObjectOutputStream oos = new ObjectOutputStream(out);
			oos.writeObject(((ObjectMessage) msg).getObject());
			oos.flush();
		} else {
			// Bytes, stream and plain messages end up here; for a plain Message, getBodyBytes
			// returns an empty array.
			out.write(getBodyBytes(msg));
		}
	}

	/**
	 * The encoding {@link #saveMessage} writes the message in; null for binary content.
	 */
	public static String getMessageEncoding(Message msg) {
		// Agrees with saveMessage: only text and map bodies are written there as UTF-8 text.
		if (msg instanceof TextMessage || msg instanceof MapMessage) {
			return "UTF-8";
		}
		return null;
	}

	public static String getMessageMimeType(Message msg) {
		if (msg instanceof TextMessage) {
			return "text/plain";
		}
		if (msg instanceof MapMessage) {
			return "text/xml";
		}
		if (msg instanceof ObjectMessage) {
			return "application/x-java-serialized-object";
		}
		return "application/octet-stream";
	}

	private static Message receive(MessageConsumer consumer, long timeout)
			throws JMSException, TimeoutExceededException {
		// A positive timeout waits that many milliseconds; 0 or a negative value calls the
		// blocking receive(). A null result, which receive(timeout) returns when time runs out,
		// becomes the exception below.
		Message msg = timeout > 0 ? consumer.receive(timeout) : consumer.receive();
		if (msg == null) {
			throw new TimeoutExceededException("No message received within " + timeout + " ms.");
		}
		return msg;
	}

	private static long getTimeout(Map<String, Object> params) {
		String timeout = (String) params.get("timeout");
		// A missing or blank value means no limit. A non-number throws NumberFormatException here;
		// ParameterValidator.check rejects such values before this point.
		if (timeout == null || timeout.trim().isEmpty()) {
			return 0;
		}
		return Long.parseLong(timeout.trim());
	}

	private static boolean flag(Map<String, Object> params, String name) {
		String value = (String) params.get(name);
		// Boolean.parseBoolean is true only for "true" in any case: " TRUE " gives true, while
		// "yes" or "1" give false.
		return value != null && Boolean.parseBoolean(value.trim());
	}

	private static void appendMessage(Element parent, Message msg, boolean base64) throws JMSException, IOException {
		Element message = parent.addElement("message").addAttribute("type", getType(msg));

		Element headers = message.addElement("headers");
		// The standard headers come first. Null values, such as an unset JMSCorrelationID or
		// JMSType, are dropped by addHeader. The primitive-valued headers always appear.
		addHeader(headers, "JMSMessageID", msg.getJMSMessageID());
		addHeader(headers, "JMSCorrelationID", msg.getJMSCorrelationID());
		addHeader(headers, "JMSType", msg.getJMSType());
		addHeader(headers, "JMSDestination", getName(msg.getJMSDestination()));
		addHeader(headers, "JMSReplyTo", getName(msg.getJMSReplyTo()));
		addHeader(headers, "JMSTimestamp", Long.toString(msg.getJMSTimestamp()));
		addHeader(headers, "JMSExpiration", Long.toString(msg.getJMSExpiration()));
		addHeader(headers, "JMSPriority", Integer.toString(msg.getJMSPriority()));
		addHeader(headers, "JMSDeliveryMode", Integer.toString(msg.getJMSDeliveryMode()));
		addHeader(headers, "JMSRedelivered", Boolean.toString(msg.getJMSRedelivered()));
		// After the standard headers, every message property is added as one more header, with its
		// value as toString text.
		Enumeration<?> names = msg.getPropertyNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			Object value = msg.getObjectProperty(name);
			addHeader(headers, name, value == null ? null : value.toString());
		}

		Element body = message.addElement("body");
		// Maps are tested before the base64 flag, so a map body is always written as entries, even
		// when base64 is true.
		if (msg instanceof MapMessage) {
			MapMessageFactory.appendEntries(body, (MapMessage) msg);
		} else if (base64) {
			body.addAttribute("base64", "true");
			// Base64 keeps binary bodies exact. Text comes from getContent in the default charset,
			// and other types come from saveMessage.
			body.setText(Base64.getEncoder().encodeToString(getContent(msg)));
		} else if (msg instanceof TextMessage) {
			String text = ((TextMessage) msg).getText();
			body.setText(XML10Support.filterToValidXmlString(text == null ? "" : text));
		} else {
			// Bytes, stream, object and plain messages as text: the bytes are decoded in the
			// default charset and characters not allowed in XML 1.0 are removed. The text
			// therefore matches the body only when the content is valid in both.
			body.setText(XML10Support.filterToValidXmlString(new String(getContent(msg))));
		}
	}

	/**
	 * The body as bytes; text in the platform's default charset, as the send input reads it.
	 */
	private static byte[] getContent(Message msg) throws JMSException, IOException {
		if (msg instanceof TextMessage) {
			String text = ((TextMessage) msg).getText();
			// This differs from saveMessage, which always writes text as UTF-8; the two outputs
			// match only for characters that encode the same way in both.
			return text == null ? new byte[0] : text.getBytes();
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Other types reuse saveMessage, so a map body becomes an XML <body> document and an
		// object body becomes serialized Java bytes.
		saveMessage(msg, baos);
		return baos.toByteArray();
	}

	/**
	 * The bytes of a bytes message, or the fields of a stream message one after the other (byte
	 * arrays as they are, other values as text in the platform's default charset); nothing for
	 * other messages.
	 */
	private static byte[] getBodyBytes(Message msg) throws JMSException, IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (msg instanceof BytesMessage) {
			BytesMessage bm = (BytesMessage) msg;
			// reset puts the body into read-only mode at its start, so a body that was read
			// earlier is still copied from the first byte.
			bm.reset();
			byte[] buff = new byte[BUFF_SIZE];
			int len;
			// readBytes returns -1 once the body is exhausted, which ends the copy.
			while ((len = bm.readBytes(buff)) != -1) {
				baos.write(buff, 0, len);
			}
		} else if (msg instanceof StreamMessage) {
			StreamMessage sm = (StreamMessage) msg;
			sm.reset();
			try {
				while (true) {
					// Fields are appended in order without separators; null fields are skipped.
					// For example, the fields "ab", 7 and a two-byte array give "ab7" followed by
					// those two bytes. The end of the stream is signalled only by
					// MessageEOFException.
					Object value = sm.readObject();
					if (value instanceof byte[]) {
						baos.write((byte[]) value);
					} else if (value != null) {
						baos.write(value.toString().getBytes());
					}
				}
			} catch (MessageEOFException e) {
				// end of the stream
			}
		}
		return baos.toByteArray();
	}

	private static String getType(Message msg) {
		// The first matching interface wins. The final "message" covers a plain Message or any
		// other type.
		if (msg instanceof TextMessage) {
			return "text";
		}
		if (msg instanceof BytesMessage) {
			return "bytes";
		}
		if (msg instanceof StreamMessage) {
			return "stream";
		}
		if (msg instanceof MapMessage) {
			return "map";
		}
		if (msg instanceof ObjectMessage) {
			return "object";
		}
		return "message";
	}

	private static String getName(Destination dest) throws JMSException {
		// Queues and topics give their provider name, for example the queue name rather than a
		// lookup name. Other destinations give toString().
		if (dest instanceof Queue) {
			return ((Queue) dest).getQueueName();
		}
		if (dest instanceof Topic) {
			return ((Topic) dest).getTopicName();
		}
		// A missing destination gives null, so addHeader leaves out JMSDestination or JMSReplyTo
		// entirely.
		return dest == null ? null : dest.toString();
	}

	private static void addHeader(Element headers, String name, String value) {
		// Skipping null keeps unset fields out of the XML instead of writing an empty <value>.
		if (value == null) {
			return;
		}
		Element header = headers.addElement("header");
		header.addElement("name").setText(name);
		// Characters not allowed in XML 1.0 are removed, so a value containing control characters
		// is written shortened.
		header.addElement("value").setText(XML10Support.filterToValidXmlString(value));
	}
}
