/*
 * Matches each event's type against the wildcard include or exclude lists of the parent filter.
 */
package de.lanritro.integration.logging.integrated.filter;

import de.lanritro.Copyright;

import java.util.Optional;

import org.dom4j.Element;

@Copyright(value = "Copyright by Example Corp. All rights reserved.")
public class EventTypeFilter extends WildcardEventFilter {

	public EventTypeFilter(Element config) {
		// Optional.of throws on a null event type instead of returning an empty probe.
		super(config, e -> Optional.of(e.getEventType()));
	}

}
