/*
 * Turns the handler configuration into an EventHandlerMap. createFrom parses the document and
 * resolves the class loader and access rights once. addHandler then builds the handler object and
 * its filters through create and registers one filtered consumer per on method. Each consumer
 * checks the filters, then invokes the bound method handle and passes failures to EventDispatch's
 * shared exception handler. createFrom does not register the map; the caller must pass it to
 * EventDispatch.addHandlers.
 */
package de.lanritro.integration.logging.events.support;

import de.lanritro.Copyright;
import de.lanritro.integration.logging.events.BasicEvent;
import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates event handlers from the EventHandler elements below the root element of
 * x4db:/0/logging.config (other elements, such as tech and http of LogConfigReader, are ignored).
 * Example:
 *
 * <pre>
 * &lt;logging&gt;
 *   &lt;EventHandler class="de.lanritro.integration.logging.integrated.ElasticsearchLogger"
 *       url="http://localhost:9200/" index="x4-monitor-%{+yyyy.MM.dd}"&gt;
 *     &lt;EventFilter class="de.lanritro.integration.logging.integrated.filter.EventTypeFilter"&gt;
 *       &lt;Includes&gt;&lt;Include&gt;Placeholder*&lt;/Include&gt;&lt;/Includes&gt;
 *     &lt;/EventFilter&gt;
 *   &lt;/EventHandler&gt;
 * &lt;/logging&gt;
 * </pre>
 *
 * A handler class is created with its constructor taking the EventHandler element (else its
 * no-argument constructor); each of its public methods "on" with one parameter of an event class
 * handles the events of that class. An EventFilter element names an EventFilter class created with
 * its constructor taking the EventFilter element; the handler gets only the events every one of its
 * filters accepts. A handler that cannot be created is logged and left out.
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public final class XmlBasedFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(XmlBasedFactory.class);

	private XmlBasedFactory() {
	}

	/**
	 * @param lookup the caller's lookup: classes are loaded by its class loader and accessed with
	 *            its rights; without one, public access and this class's loader
	 */
	public static EventHandlerMap createFrom(InputStream in, Optional<Lookup> lookup) throws DocumentException {
		// A parse failure is thrown to the caller, so an unreadable file yields no map at all
		// rather than a partial one.
		Element root = DOM4jUtils.readDocument(in).getRootElement();
		// Without a caller lookup, publicLookup can reach only public classes with public
		// constructors and methods.
		Lookup access = lookup.orElseGet(MethodHandles::publicLookup);
		ClassLoader loader = lookup.map(l -> l.lookupClass().getClassLoader()).orElse(XmlBasedFactory.class.getClassLoader());

		EventHandlerMap map = new EventHandlerMap();
		for (Element handlerConfig : root.elements("EventHandler")) {
			String className = handlerConfig.attributeValue("class");
			try {
				addHandler(map, handlerConfig, access, loader);
			} catch (Throwable e) {
				LOGGER.error("Could not create event handler " + className, e);
			}
		}
		return map;
	}

	private static void addHandler(EventHandlerMap map, Element config, Lookup access, ClassLoader loader) throws Throwable {
		// The handler is created before its filters, so a failing filter drops a handler whose
		// constructor has already run.
		Object handler = create(config, access, loader);

		List<EventFilter> filters = new ArrayList<>();
		for (Element filterConfig : config.elements("EventFilter")) {
			// If any filter cannot be created or is not an EventFilter (ClassCastException), the
			// whole handler is left out.
			filters.add((EventFilter) create(filterConfig, access, loader));
		}

		int methods = 0;
		// getMethods includes inherited public methods. A handler with both on(BasicEvent) and
		// on(PlaceholderChangeEvent) is registered twice and receives a PlaceholderChangeEvent
		// through both methods.
		for (Method m : handler.getClass().getMethods()) {
			if (m.getName().equals("on") && m.getParameterCount() == 1 && BasicEvent.class.isAssignableFrom(m.getParameterTypes()[0])) {
				@SuppressWarnings("unchecked")
				Class<? extends BasicEvent> eventClass = (Class<? extends BasicEvent>) m.getParameterTypes()[0];
				// bindTo fixes the receiver, so the handle takes only the event; unreflect throws
				// IllegalAccessException when the lookup lacks access, which drops the handler.
				MethodHandle on = access.unreflect(m).bindTo(handler);
				// All on methods of one handler share the same filter list.
				map.add(eventClass, filtered(on, filters));
				methods++;
			}
		}
		if (methods == 0) {
			LOGGER.warn("Event handler " + handler.getClass().getName() + " has no method on(<event>), it gets no events.");
		}
	}

	private static Consumer<BasicEvent> filtered(MethodHandle on, List<EventFilter> filters) {
		return event -> {
			EventFilter.Criteria criteria = new EventFilter.Criteria(event);
			for (EventFilter filter : filters) {
				// Filters run in document order and the first refusal ends the check, so later
				// filters are not called; with no filters every event passes.
				if (!filter.test(criteria)) {
					return;
				}
			}
			try {
				on.invoke(event);
			} catch (Throwable e) {
				// Exceptions of the on method end here and never reach EventDispatch's own catch;
				// exceptions thrown by a filter do reach it.
				EventDispatch.defaultExceptionHandler.get().accept(e);
			}
		};
	}

	/** Creates the class named by the class attribute with (Element), else with (). */
	private static Object create(Element config, Lookup access, ClassLoader loader) throws Throwable {
		// initialize=true runs the class's static initializers while loading it.
		Class<?> type = Class.forName(config.attributeValue("class"), true, loader);
		MethodHandle constructor;
		try {
			constructor = access.findConstructor(type, MethodType.methodType(void.class, Element.class));
			return constructor.invoke(config);
		} catch (NoSuchMethodException e) {
			constructor = access.findConstructor(type, MethodType.methodType(void.class));
			return constructor.invoke();
		}
	}
}
