/*
 * Maps event classes to handler lists and is built for concurrent adds and lookups: the outer
 * ConcurrentHashMap and the copy-on-write lists let getHandlers iterate while other threads add
 * handlers.
 */
package de.lanritro.integration.logging.events.support;

import de.lanritro.Copyright;
import de.lanritro.integration.logging.events.BasicEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Event handlers by the event class they take. A handler for a class also gets the events of its
 * subclasses, so a handler for BasicEvent gets every event.
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class EventHandlerMap {

	private final Map<Class<? extends BasicEvent>, List<Consumer<BasicEvent>>> handlers = new ConcurrentHashMap<>();

	public void add(Class<? extends BasicEvent> eventClass, Consumer<BasicEvent> handler) {
		// computeIfAbsent creates the list atomically, so two threads adding for a new class share
		// one list; adding the same handler twice makes it receive each event twice.
		handlers.computeIfAbsent(eventClass, c -> new CopyOnWriteArrayList<>()).add(handler);
	}

	public void addAll(EventHandlerMap other) {
		other.handlers.forEach((eventClass, list) -> list.forEach(h -> add(eventClass, h)));
	}

	/** The handlers that take events of this class. */
	public List<Consumer<BasicEvent>> getHandlers(Class<? extends BasicEvent> eventClass) {
		List<Consumer<BasicEvent>> result = new ArrayList<>();
		// Example: with handlers for BasicEvent and PlaceholderChangeEvent,
		// getHandlers(PlaceholderChangeEvent.class) returns both lists and
		// getHandlers(BasicEvent.class) only the first. Lists of different classes come in the
		// map's iteration order, which is not fixed.
		handlers.forEach((handledClass, list) -> {
			if (handledClass.isAssignableFrom(eventClass)) {
				result.addAll(list);
			}
		});
		return result;
	}

	public boolean isEmpty() {
		return handlers.isEmpty();
	}
}
