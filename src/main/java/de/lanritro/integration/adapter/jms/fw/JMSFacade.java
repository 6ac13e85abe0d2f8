/*
 * Turns a set of JNDI names and settings into an opened JMS connection and session with one
 * producer, consumer or browser, gathered in a Context for an adapter run. The single entry point
 * first looks up both JNDI objects, then takes either the topic path or the queue path. Each path
 * checks the object types before it opens anything, so a type mismatch leaves no connection
 * behind. The returned connection is not started, so a caller that receives must start it itself.
 */
package de.lanritro.integration.adapter.jms.fw;

import static de.lanritro.integration.util.StringUtils.isEmptyTrim;

import de.lanritro.integration.adapter.util.common.Action;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.naming.NamingException;

/**
 * Builds the JMS objects of an adapter run from JNDI names.
 */
public class JMSFacade {

	/**
	 * Only static use; no instances.
	 */
	private JMSFacade() {
	}

	/**
	 * Looks up the connection factory and the destination in the naming context and opens a
	 * connection (with login and password when a login is given), a session and, for the action,
	 * a sender/publisher (SEND), a receiver/subscriber (RECEIVE) or a queue browser (BROWSE). The
	 * connection is not started yet. A blank filter selects every message; a durable topic
	 * subscription needs the subscription name and, on most providers, the client ID. If anything
	 * fails after the connection was opened, the connection is closed again.
	 *
	 * @throws JMSUtilException
	 *             when a JNDI object is of the wrong kind for the approach or a topic is to be
	 *             browsed
	 */
	public static Context createContext(Approach approach, Action action, String connectionFactoryName,
			String objectName, javax.naming.Context nctx, String subscriptionName, String clientId,
			String filter, boolean durable, boolean transacted, int ackMode, String login, String password)
			throws JMSException, NamingException, JMSUtilException {
		// Both lookups happen before any check, so a missing name fails with the NamingException
		// of the context before any type error is reported.
		Object factory = nctx.lookup(connectionFactoryName);
		Object destination = nctx.lookup(objectName);
		// A null selector means no selector in JMS, so an all-whitespace filter is never handed to
		// the provider as an expression.
		String selector = isEmptyTrim(filter) ? null : filter;

		// Any other approach value, null included, falls through to the queue path below.
		if (approach == Approach.TOPIC) {
			if (!(factory instanceof TopicConnectionFactory)) {
				throw new JMSUtilException(connectionFactoryName + " is no TopicConnectionFactory.");
			}
			if (!(destination instanceof Topic)) {
				throw new JMSUtilException(objectName + " is no Topic.");
			}
			// Checked after the type checks, so a browse on a wrongly named topic reports the
			// wrong JNDI object first.
			if (action == Action.BROWSE) {
				throw new JMSUtilException("Messages of a topic cannot be listed.");
			}
			TopicConnectionFactory tcf = (TopicConnectionFactory) factory;
			TopicConnection connection = isEmptyTrim(login) ? tcf.createTopicConnection()
					: tcf.createTopicConnection(login, password);
			try {
				// JMS only accepts a client ID before the connection is used for anything else, so
				// this must come before the session is created.
				if (!isEmptyTrim(clientId)) {
					connection.setClientID(clientId);
				}
				TopicSession session = connection.createTopicSession(transacted, ackMode);
				Topic topic = (Topic) destination;
				Context ctx = new Context(approach, connection, session, nctx);
				if (action == Action.SEND) {
					ctx.setProducer(session.createPublisher(topic));
				} else if (durable) {
					// The last argument false keeps messages published on this same connection
					// deliverable to this subscriber.
					ctx.setConsumer(session.createDurableSubscriber(topic, subscriptionName, selector, false));
				} else {
					ctx.setConsumer(session.createSubscriber(topic, selector, false));
				}
				return ctx;
			} catch (JMSException | RuntimeException e) {
				connection.close();
				throw e;
			}
		}

		if (!(factory instanceof QueueConnectionFactory)) {
			throw new JMSUtilException(connectionFactoryName + " is no QueueConnectionFactory.");
		}
		if (!(destination instanceof Queue)) {
			throw new JMSUtilException(objectName + " is no Queue.");
		}
		QueueConnectionFactory qcf = (QueueConnectionFactory) factory;
		QueueConnection connection = isEmptyTrim(login) ? qcf.createQueueConnection()
				: qcf.createQueueConnection(login, password);
		try {
			if (!isEmptyTrim(clientId)) {
				connection.setClientID(clientId);
			}
			QueueSession session = connection.createQueueSession(transacted, ackMode);
			Queue queue = (Queue) destination;
			Context ctx = new Context(approach, connection, session, nctx);
			if (action == Action.SEND) {
				ctx.setProducer(session.createSender(queue));
			} else if (action == Action.BROWSE) {
				ctx.setBrowser(session.createBrowser(queue, selector));
			} else {
				// Every action other than SEND and BROWSE gets a receiver here, just as every
				// non-SEND topic action gets a subscriber.
				ctx.setConsumer(session.createReceiver(queue, selector));
			}
			return ctx;
		} catch (JMSException | RuntimeException e) {
			connection.close();
			throw e;
		}
	}
}
