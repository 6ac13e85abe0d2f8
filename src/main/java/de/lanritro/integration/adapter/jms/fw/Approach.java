/*
 * Two-value domain choice that MessageUtility.getApproach derives from the approach parameter.
 */
package de.lanritro.integration.adapter.jms.fw;

/**
 * The JMS messaging domain an adapter works with: point-to-point (queue) or publish/subscribe
 * (topic).
 */
public enum Approach {
	QUEUE, TOPIC;
}
