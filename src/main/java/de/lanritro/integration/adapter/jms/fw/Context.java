/*
 * Holds the JMS objects for one adapter run. JMSFacade fills in, through package-private setters,
 * at most one producer, one consumer and one browser. The typed getters check the concrete JMS
 * interface, so a context built for a queue fails when asked for a topic publisher. Receiving
 * needs start() first, because a stopped JMS connection delivers no messages. cleanup() ends the
 * run by closing everything.
 */
package de.lanritro.integration.adapter.jms.fw;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.Session;
import javax.jms.TopicPublisher;
import javax.jms.TopicSubscriber;
import javax.naming.NamingException;

/**
 * The JMS objects of one adapter run, made by {@link JMSFacade#createContext}: the connection,
 * its session and the one producer, consumer or browser the action needs. The naming context
 * stays open for lookups while messages are built (JMSReplyTo).
 */
public class Context {

	private final Approach approach;

	private final Connection connection;

	private final Session session;

	private final javax.naming.Context namingContext;

	/**
	 * These three are null until the matching setter runs; the getters below turn a missing object
	 * into a ContextException.
	 */
	private MessageProducer producer;

	private MessageConsumer consumer;

	private QueueBrowser browser;

	/**
	 * The constructor is package-private, so only code in this package, such as JMSFacade, can
	 * create a Context.
	 */
	Context(Approach approach, Connection connection, Session session, javax.naming.Context namingContext) {
		this.approach = approach;
		this.connection = connection;
		this.session = session;
		this.namingContext = namingContext;
	}

	void setProducer(MessageProducer producer) {
		this.producer = producer;
	}

	void setConsumer(MessageConsumer consumer) {
		this.consumer = consumer;
	}

	void setBrowser(QueueBrowser browser) {
		this.browser = browser;
	}

	public Approach getApproach() {
		return approach;
	}

	public Session getSession() {
		return session;
	}

	public javax.naming.Context getNamingContext() {
		return namingContext;
	}

	/**
	 * Starts the delivery of incoming messages.
	 */
	public void start() throws JMSException {
		connection.start();
	}

	public QueueSender getSender() throws ContextException {
		// A null producer also fails the instanceof test, so an unset producer and a topic
		// publisher both throw here.
		if (!(producer instanceof QueueSender)) {
			throw new ContextException("The JMS context has no queue sender.");
		}
		return (QueueSender) producer;
	}

	public TopicPublisher getPublisher() throws ContextException {
		if (!(producer instanceof TopicPublisher)) {
			throw new ContextException("The JMS context has no topic publisher.");
		}
		return (TopicPublisher) producer;
	}

	public QueueReceiver getReceiver() throws ContextException {
		if (!(consumer instanceof QueueReceiver)) {
			throw new ContextException("The JMS context has no queue receiver.");
		}
		return (QueueReceiver) consumer;
	}

	public TopicSubscriber getSubscriber() throws ContextException {
		if (!(consumer instanceof TopicSubscriber)) {
			throw new ContextException("The JMS context has no topic subscriber.");
		}
		return (TopicSubscriber) consumer;
	}

	public QueueBrowser getBrowser() throws ContextException {
		// The browser is checked only for null, since QueueBrowser has no topic counterpart.
		if (browser == null) {
			throw new ContextException("The JMS context has no queue browser.");
		}
		return browser;
	}

	/**
	 * Closes the connection, which closes its session, producers and consumers, and then the
	 * naming context.
	 */
	public void cleanup() throws JMSException, NamingException {
		// The finally block closes the naming context even when closing the connection throws. If
		// both calls throw, the naming exception replaces the JMS one.
		try {
			connection.close();
		} finally {
			namingContext.close();
		}
	}
}
