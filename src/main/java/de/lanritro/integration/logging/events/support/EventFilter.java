/*
 * A filter is a predicate over a Criteria that wraps the event; XmlBasedFactory builds one
 * Criteria per delivered event and passes it to each filter of the handler in turn.
 */
package de.lanritro.integration.logging.events.support;

import de.lanritro.Copyright;
import de.lanritro.integration.logging.events.BasicEvent;

import java.util.function.Predicate;

/**
 * Decides whether an event reaches the handler the filter is configured for (an EventFilter
 * element inside an EventHandler element of logging.config, see XmlBasedFactory).
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public interface EventFilter extends Predicate<EventFilter.Criteria> {

	/** What a filter decides on. */
	public static class Criteria {

		/**
		 * Filters read the event from this field; it is the object that was passed to
		 * EventDispatch.fireEvent.
		 */
		public final BasicEvent event;

		public Criteria(BasicEvent event) {
			this.event = event;
		}
	}
}
