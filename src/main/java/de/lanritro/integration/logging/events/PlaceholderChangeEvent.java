/*
 * An event describing a change to stored placeholders: the kind of change plus the affected
 * placeholders by group, with password values blanked in the constructor before any handler can
 * see them.
 */
package de.lanritro.integration.logging.events;

import de.lanritro.Copyright;
import de.lanritro.integration.engine.placeholder.PlaceholderStorage.Placeholder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Stored placeholders were added, replaced (whole groups) or removed. Event type
 * "PlaceholderChange".
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class PlaceholderChangeEvent extends BasicEvent {

	public static final String EVENT_TYPE = "PlaceholderChange";

	public enum Type {
		Add, Replace, Remove
	}

	private final Type type;
	private final Map<String, Set<Placeholder>> placeholders;

	/**
	 * @param placeholders the changed placeholders by group; the values of Password placeholders
	 *            are left out (empty), so no handler receives a password
	 */
	public PlaceholderChangeEvent(Type type, Map<String, Set<Placeholder>> placeholders) {
		super(EVENT_TYPE);
		this.type = type;
		// A new map and new sets are built, so later changes to the caller's map or sets do not
		// alter the event; getPlaceholders returns this internal map itself.
		this.placeholders = new HashMap<>();
		// Only Password placeholders are replaced, by copies that keep key and type with an empty
		// value; all others stay the very same objects.
		placeholders.forEach((group, set) -> this.placeholders.put(group, set.stream()
				.map(p -> p.type == Placeholder.Type.Password ? new Placeholder(p.key, "", Placeholder.Type.Password) : p)
				.collect(Collectors.toSet())));
	}

	public Type getType() {
		return type;
	}

	public Map<String, Set<Placeholder>> getPlaceholders() {
		return placeholders;
	}
}
