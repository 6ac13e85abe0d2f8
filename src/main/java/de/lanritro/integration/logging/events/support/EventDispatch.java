/*
 * Holds the process-wide handler registry and delivers each event to every handler whose event
 * class matches, one after another in the firing thread. Handler failures go to the shared
 * defaultExceptionHandler, which the consumers built by XmlBasedFactory also use.
 */
package de.lanritro.integration.logging.events.support;

import de.lanritro.Copyright;
import de.lanritro.integration.logging.events.BasicEvent;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Sends events to the registered handlers, in the calling thread. A handler that fails does not
 * stop the others; its exception goes to defaultExceptionHandler.
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public final class EventDispatch {

	/** Gets the exceptions of handlers; iXserv sets one that logs through slf4j. */
	public static final AtomicReference<Consumer<Throwable>> defaultExceptionHandler = new AtomicReference<>(Throwable::printStackTrace);

	private static final EventHandlerMap HANDLERS = new EventHandlerMap();

	private EventDispatch() {
	}

	public static void addHandlers(EventHandlerMap handlers) {
		HANDLERS.addAll(handlers);
	}

	public static void fireEvent(BasicEvent event) {
		// getHandlers returns a fresh list, so handlers added while an event is being delivered
		// only receive later events.
		for (Consumer<BasicEvent> handler : HANDLERS.getHandlers(event.getClass())) {
			try {
				handler.accept(event);
			} catch (Exception e) {
				defaultExceptionHandler.get().accept(e);
			}
		}
	}
}
