/*
 * Reads the events section of the TAPI configuration. For each event name it can give the process
 * to start and the user to start it as. The call observer looks up both values each time an event
 * arrives, keyed by the event's string form. Entries are matched only by their name attribute.
 */
package de.lanritro.integration.starter.tapi;

import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * handling of events specified for device
 * 
 * Functions: getEventNames: list of defined names for events getProcessName:
 * name of the process to be called if event occurs: null if event not
 * specified
 * 
 */
class EventConfig {
	Element events;

	EventConfig(Element events) {
		this.events = events;
	}

	/**
	 * 
	 * @return the list of names of the events defined for given provider
	 */
	List<String> getEventNames() {
		ArrayList<String> list = new ArrayList<String>();
		// Only named events are collected; an event with an empty or missing name attribute is
		// left out.
		for (Element ev : DOM4jUtils.elements(events, "event")) {
			if (ev != null && ev.attributeValue("name") != null
					&& ev.attributeValue("name").length() > 0) {
				list.add(ev.attributeValue("name"));
			}
		}
		return list;
	}

	/**
	 * 
	 * @param eventName
	 *            the name of the event
	 * @return the name of the process that should be called - null if event is
	 *         not specified
	 */
	String getProcessName(String eventName) {
		// Selects the callable attribute of the first event whose name attribute equals eventName.
		// The result is null when no such event exists or when that event has no callable
		// attribute.
		Attribute callable = (Attribute) events.selectSingleNode("event[@name='"
				+ eventName + "']/@callable");
		if (callable != null) {
			return callable.getValue();
		} else {
			return null;
		}
	}

	/**
	 * 
	 * @param eventName
	 *            the name of the event
	 * @return the name of the from config configured UserId - null if not set
	 */
	String getUserId(String eventName) {
		// Looks up the userId attribute the same way as getProcessName. A null result is passed on
		// unchanged to the workflow start.
		Attribute userId = (Attribute) events.selectSingleNode("event[@name='"
				+ eventName + "']/@userId");
		if (userId != null) {
			return userId.getValue();
		} else {
			return null;
		}
	}
}
