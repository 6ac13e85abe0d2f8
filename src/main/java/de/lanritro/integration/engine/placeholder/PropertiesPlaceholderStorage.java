/*
 * Persists placeholders as one properties file per group in a configured directory, each file
 * named after its group plus .properties. Each placeholder becomes one property whose name is the
 * key plus a lowercase type suffix and whose value is encrypted for passwords. Reading reverses
 * both steps and falls back to a plain String placeholder when the suffix or the value does not
 * fit. Writes to a group go through writeProperties under a per-group lock: load or start the
 * properties, apply a change, then store the result or delete the file when nothing is left. Write
 * failures are rethrown unchecked, while read failures are logged and give empty results.
 */
package de.lanritro.integration.engine.placeholder;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesPlaceholderStorage implements PlaceholderStorage {
	private static final Logger LOGGER = LoggerFactory.getLogger(PropertiesPlaceholderStorage.class);

	/**
	 * Splits a property name at its last dot, with the part before it in group 1 and the suffix in
	 * group 2: db.port.integer gives db.port and integer. A name without a dot does not match, so
	 * replaceFirst leaves it whole.
	 */
	private static final Pattern KEY_PATTERN = Pattern.compile("^(.*)\\.([^\\.]+)$");

	private static final Set<String> EMPTY = Collections.emptySet();

	private static final String FILE_SUFFIX = ".properties";
	private static final Pattern FILE_PATTERN = Pattern.compile("^(.*)" + Pattern.quote(FILE_SUFFIX) + "$");

	/**
	 * One lock per group name, created on the first write and then kept. Writes to the same group
	 * run one after another, while different groups run in parallel.
	 */
	private ConcurrentMap<String, ReentrantLock> locks = new ConcurrentHashMap<>();
	private final Path directory;

	public PropertiesPlaceholderStorage(final Element config) {
		// The config needs a path child element whose trimmed text names the directory; without it
		// an IllegalArgumentException is thrown.
		this(Element.class //
				.cast(Optional.ofNullable(config.selectSingleNode("path")) //
						.orElseThrow(PropertiesPlaceholderStorage::invalidConfiguration)) //
				.getTextTrim());
	}

	PropertiesPlaceholderStorage(final String path) {
		Objects.requireNonNull(path, "Path must be set.");
		// The directory is neither created nor checked here; a relative path resolves against the
		// working directory.
		this.directory = Paths.get(path);
	}

	private static IllegalArgumentException invalidConfiguration() {
		return new IllegalArgumentException("Element <path/> is missing in configuration.");
	}

	private void add(final String group, final Set<Placeholder> placeholder) {
		// Each placeholder gets its own read-modify-write pass, so a set of n placeholders
		// rewrites the file n times.
		placeholder.forEach(p -> writeProperties(group, this::read, properties -> replacePlaceholder(properties, p)));
	}

	private void replace(final String group, final Set<Placeholder> placeholder) {
		// An empty set deletes the group file; otherwise the file is rebuilt from a fresh
		// Properties object, so keys not in the set are dropped.
		if (placeholder.isEmpty())
			deleteProperties(group);
		else
			writeProperties(group, t -> new Properties(), p -> p.putAll(asMap(placeholder)));
	}

	@Override
	public void addKeys(final Map<String, Set<Placeholder>> placeholder) {
		placeholder.forEach(this::add);
	}

	@Override
	public void replaceGroups(final Map<String, Set<Placeholder>> placeholder) {
		placeholder.forEach(this::replace);
	}

	private void remove(final String group, final Set<String> keys) {
		if (keys == null || keys.isEmpty())
			return;

		writeProperties(group, this::read, p -> keys.forEach(key -> removePlaceholder(p, key)));
	}

	@Override
	public void removeKeys(final Map<String, Set<String>> placeholder) {
		placeholder.forEach(this::remove);
	}

	@Override
	public Map<String, Set<Placeholder>> getAll(final Set<String> groups) {
		if (groups == null || groups.isEmpty())
			return EMPTY_GROUPS;

		// A group without a file maps to an empty set rather than being left out of the result.
		return groups.stream().collect(Collectors.toMap(Object::toString, group -> asSet(read(group))));
	}

	@Override
	public Set<String> getAllGroupNames() {
		try {
			// Only regular files with the .properties suffix count, and the suffix is stripped, so
			// db.properties gives db. A listing failure is logged and gives an empty set.
			return Files.list(this.directory) //
					.filter(file -> Files.isRegularFile(file)) //
					.map(Path::getFileName) //
					.map(Path::toString) //
					.filter(n -> FILE_PATTERN.matcher(n).matches()) //
					.map(n -> FILE_PATTERN.matcher(n).replaceFirst("$1")) //
					.collect(Collectors.toSet());
		} catch (final IOException e) {
			LOGGER.warn("Could not retrieve placeholder groups.", e);
			return EMPTY;
		}
	}

	@Override
	public Set<String> getAllKeysOfGroup(final String group) {
		return read(group).keySet() //
				.stream() //
				.map(String.class::cast) //
				.map(this::removeTypeFromPropertyName) //
				.collect(Collectors.toSet());
	}

	private void writeProperties(final String group, final Function<String, Properties> supplier,
			final Consumer<Properties> action) {
		// The lock is taken before reading, so the change is applied to the latest stored state of
		// the group.
		final ReentrantLock lock = this.locks.computeIfAbsent(group, g -> new ReentrantLock());
		lock.lock();

		try {
			final Properties p = supplier.apply(group);
			action.accept(p);
			// If the change leaves no properties, the file is deleted; a missing file counts as
			// deleted.
			if (p.isEmpty())
				Files.deleteIfExists(pathOf(group));
			else
				try (OutputStream os = new FileOutputStream(pathOf(group).toFile())) {
					// The output stream creates the file if it does not exist
					// and truncates it. If writing fails, the file might be
					// empty!
					p.store(os, null);
				}
		} catch (final IOException e) {
			LOGGER.error("Could not save placeholder group \"" + group + "\".", e);
			// Thrown on, so the caller neither caches nor announces a change that is not stored.
			throw new UncheckedIOException(e);
		} finally {
			lock.unlock();
		}
	}

	private void deleteProperties(final String group) {
		final ReentrantLock lock = this.locks.computeIfAbsent(group, g -> new ReentrantLock());
		lock.lock();

		try {
			// Files.delete throws NoSuchFileException for a missing file, which counts as already
			// deleted.
			Files.delete(pathOf(group));
		} catch (final NoSuchFileException e) {
			// ignore
		} catch (final IOException e) {
			LOGGER.error("Could not delete placeholder group \"" + group + "\".", e);
			throw new UncheckedIOException(e);
		} finally {
			lock.unlock();
		}
	}

	private Properties read(final String group) {
		final Properties p = new Properties();
		final Path filePath = pathOf(group);

		// A missing file or a path that is not a regular file gives empty properties. A read error
		// is logged, and whatever was loaded before it is returned.
		if (Files.isRegularFile(filePath))
			try (InputStream is = new FileInputStream(filePath.toFile())) {
				p.load(is);
			} catch (final IOException e) {
				LOGGER.warn("Could not read placeholder group \"" + group + "\".", e);
			}

		return p;
	}

	private Path pathOf(final String group) {
		return this.directory.resolve(group + FILE_SUFFIX);
	}

	private Set<Placeholder> asSet(final Properties p) {
		return p.stringPropertyNames().stream() //
				.map(key -> create(key, p.getProperty(key))) //
				.collect(Collectors.toSet());
	}

	private Map<String, String> asMap(final Set<Placeholder> placeholders) {
		return placeholders.stream() //
				.collect(Collectors.toMap(this::propertyName, this::propertyValue));
	}

	private String propertyName(final Placeholder placeholder) {
		// String placeholders are stored without a suffix, unless the key itself ends in a type name.
		if (Placeholder.Type.String.equals(placeholder.type) && Stream.of(Placeholder.Type.values()).noneMatch(t -> placeholder.key.endsWith("." + t.name().toLowerCase())))
			return placeholder.key;

		// Other types, and String keys ending in a type name, get a suffix: key foo.date of type
		// String is stored as foo.date.string, because plain foo.date would be read back as a Date
		// named foo.
		return propertyName(placeholder.key, placeholder.type);
	}

	private String propertyName(final String key, final Placeholder.Type type) {
		// Key port with type Integer gives port.integer.
		return key + "." + type.name().toLowerCase();
	}

	private String propertyValue(final Placeholder placeholder) {
		// Only Password values pass through CipherUtils.encryptPassword; every other value is
		// stored as given.
		if (Placeholder.Type.Password.equals(placeholder.type))
			return CipherUtils.encryptPassword(placeholder.value);

		return placeholder.value;
	}

	// The type is stored as lowercase suffix of the property name; unknown suffixes fall back to a plain string.
	private Placeholder create(final String propertyName, String value) {
		final String typeAsString = KEY_PATTERN.matcher(propertyName).replaceFirst("$2");
		Placeholder.Type type;
		try {
			// capitalize turns integer into Integer. A suffix that names no constant, such as url
			// in db.url, makes valueOf throw, and the catch keeps the whole name as a String key.
			type = Placeholder.Type.valueOf(StringUtils.capitalize(typeAsString));

			if (Placeholder.Type.Password.equals(type)) {
				final Optional<String> decrypted = CipherUtils.decryptPassword(value);

				// A password that CipherUtils cannot decrypt keeps its stored text and becomes a
				// String placeholder.
				if (!decrypted.isPresent())
					type = Placeholder.Type.String;

				value = decrypted.orElse(value);
			}

			return new Placeholder(KEY_PATTERN.matcher(propertyName).replaceFirst("$1"), value, type);
		} catch (final Throwable e) { // NOSONAR
			// The catch also covers a value that fails its type check, so port.integer=abc becomes
			// String placeholder port.integer with value abc; a full name that breaks the key rule
			// still throws here.
			return new Placeholder(propertyName, value, Placeholder.Type.String);
		}
	}

	private void replacePlaceholder(final Properties properties, final Placeholder placeholder) {
		// Removing first drops any entry for the same key under another type, so changing a type
		// leaves no stale property behind.
		removePlaceholder(properties, placeholder.key);
		properties.setProperty(propertyName(placeholder), propertyValue(placeholder));
	}

	private void removePlaceholder(final Properties properties, final String placeholder) {
		// The key is quoted so that dots in it match literally: removing port drops port and
		// port.integer but not port.x or db.port. stringPropertyNames returns a set not backed by
		// the properties, so removing entries does not disturb the stream.
		final Pattern pattern = createPlaceholderPattern(Pattern.quote(placeholder));
		properties.stringPropertyNames().stream() //
				.filter(s -> pattern.matcher(s).matches()) //
				.forEach(properties::remove);
	}

	private Pattern createPlaceholderPattern(final String regexp) {
		// The regex is the given pattern in group 1, followed by an optional dot and one lowercase
		// type name, and it must match the whole property name.
		final String regex = "(" + regexp + ")" //
				+ "(\\.(" + Stream.of(Placeholder.Type.values()) //
						.map(Enum::name) //
						.map(String::toLowerCase) //
						.map(Pattern::quote) //
						.collect(Collectors.joining("|")) //
				+ "))?";

		return Pattern.compile(regex);
	}

	private String removeTypeFromPropertyName(final String property) {
		// The name part may not contain a dot, so only names like port.integer match and give
		// port; any other name is returned unchanged.
		final Matcher matcher = createPlaceholderPattern("[^\\.]+").matcher(property);

		if (matcher.matches())
			return matcher.group(1);

		return property;
	}
}
