/*
 * Rejects bad JMS adapter parameters with JMSUtilException before any JMS or naming object is
 * created. The checks run in a fixed order and stop at the first failure. The durable test uses
 * the same parsing as MessageUtility, so validation and execution read the parameters the same
 * way.
 */
package de.lanritro.integration.adapter.jms;

import static de.lanritro.integration.util.StringUtils.isEmptyTrim;

import de.lanritro.integration.adapter.jms.fw.Approach;
import de.lanritro.integration.adapter.jms.fw.JMSUtilException;
import de.lanritro.integration.adapter.util.common.Action;

import java.util.Map;

/**
 * Checks the parameters of the JMS adapter before any connection is made.
 */
public class ParameterValidator {

	private ParameterValidator() {
	}

	/**
	 * connection_factory and object_name (JNDI names) are required; approach must be empty, queue
	 * or topic; timeout, when given, a number of milliseconds that is not negative. A durable
	 * receive from a topic needs subscription_name and ClientID.
	 */
	public static void check(Action action, Map<String, Object> params) throws JMSUtilException {
		required(params, "connection_factory");
		required(params, "object_name");

		String approach = (String) params.get("approach");
		// The check trims and ignores case, so " Topic " passes, as does an empty value, which
		// MessageUtility treats as a queue.
		if (!isEmptyTrim(approach) && !approach.trim().equalsIgnoreCase("queue")
				&& !approach.trim().equalsIgnoreCase("topic")) {
			throw new JMSUtilException("Unknown approach: " + approach);
		}

		String timeout = (String) params.get("timeout");
		if (!isEmptyTrim(timeout)) {
			try {
				// "0" is valid and means no limit. "-1" fails here. The negative-value exception
				// is not a NumberFormatException, so it passes the catch below unchanged.
				if (Long.parseLong(timeout.trim()) < 0) {
					throw new JMSUtilException("The timeout must not be negative: " + timeout);
				}
			} catch (NumberFormatException e) {
				// This catches text such as "5s", and also numbers outside the long range.
				throw new JMSUtilException("The timeout is no number: " + timeout);
			}
		}

		// Only a receive qualifies here; durability must be exactly "true" ignoring case, as
		// parsed by MessageUtility.getDurable.
		if (action == Action.RECEIVE && MessageUtility.getApproach(params) == Approach.TOPIC
				&& MessageUtility.getDurable(params)) {
			required(params, "subscription_name");
			required(params, "ClientID");
		}
	}

	private static void required(Map<String, Object> params, String name) throws JMSUtilException {
		if (isEmptyTrim((String) params.get(name))) {
			throw new JMSUtilException("Parameter " + name + " is missing.");
		}
	}
}
