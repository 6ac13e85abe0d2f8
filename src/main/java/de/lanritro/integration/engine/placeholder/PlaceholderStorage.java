/*
 * Defines the contract for storing typed placeholders grouped by name, plus the immutable
 * Placeholder value that every storage exchanges. A storage maps each group name to a set of
 * placeholders. Implementations supply adding, replacing, removing and reading, while removeGroups
 * and getAll are built on replaceGroups and getAllGroupNames. Every Placeholder constructor ends
 * in the one taking a Type, which checks the value against that Type and then the key against the
 * key pattern, so an existing instance always has a well-formed key and a fitting value.
 */
package de.lanritro.integration.engine.placeholder;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public interface PlaceholderStorage {
	/**
	 * Shared empty results; an empty group set is what removeGroups hands to replaceGroups to mean
	 * that the group should go.
	 */
	public static final Set<Placeholder> EMPTY_GROUP = Collections.emptySet();
	public static final Map<String, Set<Placeholder>> EMPTY_GROUPS = Collections.emptyMap();

	public static class PlaceholderStorageException extends Exception {
		private static final long serialVersionUID = 1L; // NOSONAR

		public PlaceholderStorageException(final Throwable cause) {
			super(cause);
		}

		public PlaceholderStorageException(final String message) {
			super(message);
		}
	}

	interface PlaceholderMBean extends Serializable {
		public String getValue();

		public String getKey();

		public String getType();
	}

	public static class Placeholder implements PlaceholderMBean {
		private static final long serialVersionUID = 1L;

		/**
		 * A key starts with a letter, followed by letters, digits, dots or hyphens, so a.b-1
		 * passes while 1a, -a and the empty string fail.
		 */
		private static final Pattern PATTERN_KEYNAME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9.\\-]*$");

		public final String key;

		public final String value;

		public final Type type;

		/**
		 * Each constant checks text through isValid; String and Password use the default at the
		 * end, which accepts any text.
		 */
		public enum Type {
			String, Password,

			Boolean {
				final Pattern pattern = Pattern.compile("^(true|false)$");

				@Override
				public boolean isValid(final String value) {
					return this.pattern.matcher(value).matches();
				}
			},

			Integer {
				// Plain integer text with an optional sign and no leading zeros: +0 and -42 pass,
				// while 007 and 1e3 fail.
				final Pattern pattern = Pattern.compile("(^[+-]?(0|[1-9][0-9]*)$)");

				@Override
				public boolean isValid(final String value) {
					return this.pattern.matcher(value).matches();
				}
			},

			Decimal {
				// Like Integer with an optional fraction after a dot: 1.50 passes, while 1. and .5
				// fail because a digit is needed on both sides of the dot.
				final Pattern pattern = Pattern.compile("(^[+-]?(0|[1-9][0-9]*)(\\.[0-9]+)?$)");

				@Override
				public boolean isValid(final String value) {
					return this.pattern.matcher(value).matches();
				}
			},

			Date {
				@Override
				public boolean isValid(final String value) {
					try {
						// Any parse error makes the value invalid instead of propagating to the
						// caller.
						DateTimeFormatter.ISO_DATE.parse(value);
						return true;
					} catch (final Throwable e) { // NOSONAR
						return false;
					}
				}
			};

			public boolean isValid(final String value) {
				return true;
			}
		}

		public Placeholder(final String key) {
			// A key-only placeholder carries an empty String value, which the String type always
			// accepts.
			this(key, "", Type.String);
		}

		public Placeholder(final String key, final String value) {
			this(key, value, Type.String);
		}

		public Placeholder(final String key, final String value, final boolean encrypt) {
			this(key, value, encrypt ? Type.Password : Type.String);
		}

		public Placeholder(final String key, final int value) {
			this(key, String.valueOf(value), Type.Integer);
		}

		public Placeholder(final String key, final double value) {
			// toPlainString avoids exponent notation, which the Decimal pattern would reject: 1e20
			// becomes 100000000000000000000. NaN and infinities make BigDecimal.valueOf throw
			// NumberFormatException.
			this(key, BigDecimal.valueOf(value).toPlainString(), Type.Decimal);
		}

		public Placeholder(final String key, final Instant value) {
			// The instant is formatted as its calendar day in UTC without the time, so the text
			// fits the Date type.
			this(key, DateTimeFormatter.ISO_LOCAL_DATE.withZone(ZoneOffset.UTC).format(value), Type.Date);
		}

		public Placeholder(final String key, final boolean value) {
			this(key, Boolean.toString(value), Type.Boolean);
		}

		@ConstructorProperties({ "key", "value", "type" })
		public Placeholder(final String key, final String value, final String type) {
			// Type.valueOf needs the exact constant name, such as Integer; other text throws
			// IllegalArgumentException. getType returns that name, so a placeholder read through
			// the MBean getters can be rebuilt here.
			this(key, value, Type.valueOf(type));
		}

		public Placeholder(final String key, final String value, final Type type) {
			this.key = Objects.requireNonNull(key, "Key must not be null.");
			this.value = Objects.requireNonNull(value, "Value must not be null.");
			this.type = Objects.requireNonNull(type, "Type must not be null.");

			// The value is checked before the key, so a bad value is reported even when the key is
			// invalid too.
			if (!type.isValid(value))
				throw new IllegalArgumentException(
						"Invalid value type for placeholder key '" + key + "'. Value must be of type '" //
								+ type.toString() + "'.");
			if (!PATTERN_KEYNAME.matcher(this.key).matches())
				throw new IllegalArgumentException("Invalid placeholder key '" + this.key + "'. Key must match '"
						+ PATTERN_KEYNAME.pattern() + "'.");
		}

		@Override
		public int hashCode() {
			return this.key.hashCode();
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final Placeholder other = (Placeholder) obj;
			return Objects.equals(this.key, other.key);
		}

		@Override
		public String toString() {
			return "Placeholder [key=" + this.key + ", value=" + this.value + ", type=" + this.type + "]";
		}

		@Override
		public String getValue() {
			return this.value;
		}

		@Override
		public String getKey() {
			return this.key;
		}

		@Override
		public String getType() {
			return this.type.name();
		}
	}

	/**
	 * Removal is expressed as replacing each named group with an empty set; null or empty input
	 * does nothing.
	 */
	public default void removeGroups(final Set<String> groups) throws PlaceholderStorageException {
		if (groups == null || groups.isEmpty())
			return;

		replaceGroups(groups.stream().collect(Collectors.toMap(Object::toString, s -> EMPTY_GROUP)));
	}

	public default Map<String, Set<Placeholder>> getAll() throws PlaceholderStorageException {
		return getAll(getAllGroupNames());
	}

	void addKeys(Map<String, Set<Placeholder>> placeholders) throws PlaceholderStorageException;

	void replaceGroups(Map<String, Set<Placeholder>> placeholders) throws PlaceholderStorageException;

	void removeKeys(Map<String, Set<String>> keysByGroup) throws PlaceholderStorageException;

	Map<String, Set<Placeholder>> getAll(Set<String> groups) throws PlaceholderStorageException;

	Set<String> getAllGroupNames() throws PlaceholderStorageException;

	Set<String> getAllKeysOfGroup(String group) throws PlaceholderStorageException;
}
