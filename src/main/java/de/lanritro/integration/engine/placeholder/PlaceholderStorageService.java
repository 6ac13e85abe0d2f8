/*
 * Combines an optional persistent storage with an in-memory copy that answers every read. Each
 * write first checks names, then goes to the persistent storage, then to the copy, and last fires
 * a PlaceholderChangeEvent. If the persistent call throws, the copy stays unchanged and no event
 * is fired. The copy is filled from the persistent storage on construction and again by
 * refreshFromStorage. When given an in-memory storage or null, the service works on the in-memory
 * copy alone.
 */
package de.lanritro.integration.engine.placeholder;

import de.lanritro.integration.logging.events.PlaceholderChangeEvent;
import de.lanritro.integration.logging.events.support.EventDispatch;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PlaceholderStorageService implements PlaceholderStorage {
	/**
	 * Group names, and for removals the keys too, must follow the same rule as Placeholder keys.
	 */
	private static final Pattern PATTERN_GROUPNAME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9.\\-]*$");

	private final Optional<PlaceholderStorage> placeholderStorage;
	private final InMemoryPlaceholderStorage inMemoryStorage;

	public PlaceholderStorageService(final PlaceholderStorage placeholderStorage) {
		if (placeholderStorage instanceof InMemoryPlaceholderStorage) {
			this.placeholderStorage = Optional.empty();
			// An in-memory storage that is passed in becomes the copy itself, so there is nothing
			// to keep in step.
			this.inMemoryStorage = (InMemoryPlaceholderStorage) placeholderStorage;
		} else {
			this.placeholderStorage = Optional.ofNullable(placeholderStorage);
			this.inMemoryStorage = new InMemoryPlaceholderStorage();
		}

		initializeFromStorage();
	}

	@Override
	public void addKeys(final Map<String, Set<Placeholder>> placeholder) throws PlaceholderStorageException {
		checkNamesOrThrow(placeholder.keySet());

		if (this.placeholderStorage.isPresent())
			this.placeholderStorage.get().addKeys(placeholder);
		this.inMemoryStorage.addKeys(placeholder);

		EventDispatch.fireEvent(new PlaceholderChangeEvent(PlaceholderChangeEvent.Type.Add, placeholder));
	}

	@Override
	public void replaceGroups(final Map<String, Set<Placeholder>> placeholder) throws PlaceholderStorageException {
		checkNamesOrThrow(placeholder.keySet());

		if (this.placeholderStorage.isPresent())
			this.placeholderStorage.get().replaceGroups(placeholder);
		this.inMemoryStorage.replaceGroups(placeholder);

		EventDispatch.fireEvent(new PlaceholderChangeEvent(PlaceholderChangeEvent.Type.Replace, placeholder));
	}

	@Override
	public void removeKeys(final Map<String, Set<String>> placeholder) throws PlaceholderStorageException {
		// Removal checks the keys as well as the group names, because keys arrive here as plain
		// strings rather than as validated Placeholder objects.
		checkNamesOrThrow(extractAllNames(placeholder));

		if (this.placeholderStorage.isPresent())
			this.placeholderStorage.get().removeKeys(placeholder);
		this.inMemoryStorage.removeKeys(placeholder);

		// The event carries placeholders, so each removed key becomes a key-only Placeholder with
		// an empty String value; the keys have passed the name check, so building these does not
		// fail.
		EventDispatch.fireEvent(new PlaceholderChangeEvent(PlaceholderChangeEvent.Type.Remove, //
				placeholder.entrySet().stream() //
						.collect(HashMap::new, this::collect, this::combine)));
	}

	private void collect(final Map<String, Set<Placeholder>> map, final Map.Entry<String, Set<String>> placeholder) {
		map.put(placeholder.getKey(), placeholder.getValue().stream() //
				.map(Placeholder::new) //
				.collect(Collectors.toSet()));
	}

	private void combine(final Map<String, Set<Placeholder>> a, final Map<String, Set<Placeholder>> b) {
		// The three-argument collect calls its combiner only for parallel streams, and the stream
		// here is sequential.
		throw new AssertionError("Parallel streams are not supported.");
	}

	@Override
	public Map<String, Set<Placeholder>> getAll(final Set<String> groups) throws PlaceholderStorageException {
		checkNamesOrThrow(groups);
		return this.inMemoryStorage.getAll(groups);
	}

	@Override
	public Set<String> getAllGroupNames() throws PlaceholderStorageException {
		// Group names come straight from the copy and are not checked.
		return this.inMemoryStorage.getAllGroupNames();
	}

	@Override
	public Set<String> getAllKeysOfGroup(final String group) throws PlaceholderStorageException {
		// A null group makes the matcher throw NullPointerException here.
		checkNamesOrThrow(Collections.singleton(group));
		return this.inMemoryStorage.getAllKeysOfGroup(group);
	}

	public void refreshFromStorage() {
		if (this.placeholderStorage.isPresent()) {
			// Without persistent storage the copy holds the only data, so it is not cleared.
			this.inMemoryStorage.clear();
			initializeFromStorage();
		}
	}

	private Set<String> extractAllNames(final Map<String, Set<String>> placeholder) {
		return placeholder.entrySet().stream() //
				.flatMap(e -> Stream.concat(e.getValue().stream(), Stream.of(e.getKey()))) //
				.collect(Collectors.toSet());
	}

	private void checkNamesOrThrow(final Set<String> names) throws PlaceholderStorageException {
		// All invalid names are gathered so that one exception lists them together; a null name
		// makes the matcher throw NullPointerException.
		final Set<String> invalidNames = names.stream() //
				.filter(group -> !PATTERN_GROUPNAME.matcher(group).matches()) //
				.collect(Collectors.toSet());

		if (!invalidNames.isEmpty())
			throw new PlaceholderStorageException(
					"Invalid placeholder names: " + invalidNames + ". Name must match '" + PATTERN_GROUPNAME.pattern() //
							+ "'.");
	}

	private void initializeFromStorage() {
		if (this.placeholderStorage.isPresent())
			try {
				this.inMemoryStorage.addKeys(this.placeholderStorage.get().getAll());
			} catch (final PlaceholderStorageException e) {
				// The failure is rethrown unchecked because the constructor does not declare the
				// checked exception.
				throw new RuntimeException("Could not intialize in-memory placeholders.", e);
			}
	}
}
