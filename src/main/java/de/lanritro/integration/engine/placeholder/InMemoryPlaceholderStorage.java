/*
 * Keeps placeholder sets per group name in a concurrent map and updates each group atomically
 * through compute. Each update replaces the stored set with a new one instead of changing it.
 * Because stored sets are never mutated, the read-only views handed out by getAll do not change
 * under the caller. A set that ends up empty removes its group.
 */
package de.lanritro.integration.engine.placeholder;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

/**
 * Keeps the placeholder groups in memory only. It is the cache of PlaceholderStorageService and
 * the storage used when no other storage is configured. Like the properties storage, a group
 * that has no placeholders left does not exist any more.
 */
public class InMemoryPlaceholderStorage implements PlaceholderStorage {

	private final ConcurrentMap<String, Set<Placeholder>> groups = new ConcurrentHashMap<>();

	@Override
	public void addKeys(final Map<String, Set<Placeholder>> placeholders) {
		// A placeholder equals any other with the same key, so it is removed first to replace the
		// value and type.
		placeholders.forEach((group, added) -> this.groups.compute(group, (g, present) -> {
			final Set<Placeholder> result = present == null ? new HashSet<>() : new HashSet<>(present);
			// Example: group g holds a=1, and a=2 and b=3 are added; removeAll drops a=1 by key
			// and the result is a=2, b=3.
			result.removeAll(added);
			result.addAll(added);
			// Returning null from compute removes the mapping, so adding an empty set to a missing
			// group creates nothing.
			return result.isEmpty() ? null : result;
		}));
	}

	@Override
	public void replaceGroups(final Map<String, Set<Placeholder>> placeholders) {
		placeholders.forEach((group, replacement) -> {
			if (replacement == null || replacement.isEmpty())
				this.groups.remove(group);
			else
				this.groups.put(group, new HashSet<>(replacement));
		});
	}

	@Override
	public void removeKeys(final Map<String, Set<String>> keysByGroup) {
		// computeIfPresent skips groups that do not exist, and removing the last key deletes the
		// group.
		keysByGroup.forEach((group, keys) -> this.groups.computeIfPresent(group, (g, present) -> {
			final Set<Placeholder> result = present.stream() //
					.filter(p -> !keys.contains(p.key)) //
					.collect(Collectors.toSet());
			return result.isEmpty() ? null : result;
		}));
	}

	/**
	 * A group that does not exist maps to an empty set.
	 */
	@Override
	public Map<String, Set<Placeholder>> getAll(final Set<String> groupNames) {
		if (groupNames == null || groupNames.isEmpty())
			return EMPTY_GROUPS;

		// groupNames is a set, so toMap never meets a duplicate key, and missing groups map to the
		// shared EMPTY_GROUP.
		return groupNames.stream().collect(Collectors.toMap(Object::toString,
				group -> Collections.unmodifiableSet(this.groups.getOrDefault(group, EMPTY_GROUP))));
	}

	@Override
	public Set<String> getAllGroupNames() {
		// Copied, so the caller gets a snapshot and not a live view of the map's keys.
		return new HashSet<>(this.groups.keySet());
	}

	@Override
	public Set<String> getAllKeysOfGroup(final String group) {
		return this.groups.getOrDefault(group, EMPTY_GROUP).stream() //
				.map(Placeholder::getKey) //
				.collect(Collectors.toSet());
	}

	public void clear() {
		this.groups.clear();
	}
}
