/*
 * Base type of every dispatched event: it keeps the event type string given by the subclass and
 * captures the creation time and the server instance name, which JsonWriter then writes as
 * "@timestamp" and as properties.
 */
package de.lanritro.integration.logging.events;

import de.lanritro.Copyright;
import de.lanritro.integration.server.Keywords;

import java.time.Instant;

/**
 * An event sent through EventDispatch to the handlers configured in x4db:/0/logging.config. The
 * event type names the kind of event (filters and the Elasticsearch logger use it); the
 * properties of an event are its getters (see JsonWriter).
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class BasicEvent {

	private final String eventType;
	/**
	 * Set when the object is constructed, not when it is dispatched or written.
	 */
	private final Instant timestamp = Instant.now();
	/**
	 * Read from the static keyword at construction, so each event carries the instance name
	 * current at that moment.
	 */
	private final String instanceName = Keywords.INSTANCENAME;

	public BasicEvent(String eventType) {
		this.eventType = eventType;
	}

	public String getEventType() {
		return eventType;
	}

	/** When the event was created. */
	public Instant getTimestamp() {
		return timestamp;
	}

	/** The server instance (x4.instanceName) the event happened on. */
	public String getInstanceName() {
		return instanceName;
	}
}
