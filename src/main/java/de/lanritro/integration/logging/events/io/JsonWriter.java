/*
 * Serializes an event into a single JSON object by reflection. writeWithoutBlobs writes the
 * timestamp, then writeProperties walks the sorted getters. writeValue dispatches on each value's
 * runtime type, recursing through writeProperties for nested beans and writeArray for collections
 * and arrays, and writeString does all quoting and escaping. Blob values are dropped at every
 * level (properties, map values, array items) by isBlob.
 */
package de.lanritro.integration.logging.events.io;

import de.lanritro.Copyright;
import de.lanritro.integration.logging.events.BasicEvent;
import de.lanritro.integration.util.x4documents.X4Document;

import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;

/**
 * Writes events as one-line JSON objects, as the Elasticsearch logger sends them: "@timestamp"
 * (ISO-8601) first, then the event's properties by name. A property is a public getter (getX or
 * isX without parameters, except getClass and getTimestamp). Values: null, numbers and booleans as
 * they are; strings, enums and java.* objects as strings; maps as objects; collections and arrays
 * as arrays; other objects by their properties.
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public final class JsonWriter {

	private JsonWriter() {
	}

	/**
	 * Blobs (byte arrays, streams and X4Documents) are left out, so no document or binary content
	 * reaches the log.
	 */
	public static String writeWithoutBlobs(BasicEvent event) {
		StringBuilder json = new StringBuilder(256);
		// The timestamp is written here rather than as a property, which is why isGetter excludes
		// getTimestamp; continued=true then makes the first property start with a comma.
		json.append("{\"@timestamp\":");
		writeString(json, event.getTimestamp().toString());
		writeProperties(json, event, true);
		json.append('}');
		return json.toString();
	}

	private static boolean isBlob(Object value) {
		return value instanceof byte[] || value instanceof InputStream || value instanceof Reader || value instanceof X4Document;
	}

	/**
	 * Getters are sorted by property name so the output order does not depend on getMethods, whose
	 * order is unspecified; a PlaceholderChangeEvent thus gives eventType, instanceName,
	 * placeholders, type.
	 */
	private static void writeProperties(StringBuilder json, Object bean, boolean continued) {
		boolean first = !continued;
		Method[] getters = Arrays.stream(bean.getClass().getMethods())
				.filter(JsonWriter::isGetter)
				.sorted(Comparator.comparing(JsonWriter::propertyName))
				.toArray(Method[]::new);
		for (Method getter : getters) {
			Object value;
			try {
				// A getter that throws or cannot be called is skipped together with its name, so
				// one failing property does not lose the whole event.
				value = getter.invoke(bean);
			} catch (ReflectiveOperationException e) {
				continue;
			}
			if (isBlob(value)) {
				continue;
			}
			// first changes only after a property is actually written, so skipped blobs never
			// leave a stray comma.
			if (!first) {
				json.append(',');
			}
			first = false;
			writeString(json, propertyName(getter));
			json.append(':');
			writeValue(json, value);
		}
	}

	private static boolean isGetter(Method m) {
		String name = m.getName();
		// Bridge methods are excluded so that a covariant getter is not written twice under the
		// same name.
		return !Modifier.isStatic(m.getModifiers()) && !m.isBridge() && m.getParameterCount() == 0 && m.getReturnType() != void.class
				&& !name.equals("getClass") && !name.equals("getTimestamp")
				&& ((name.startsWith("get") && name.length() > 3) || (name.startsWith("is") && name.length() > 2));
	}

	/** getEventType gives "eventType", isSubprocess gives "subprocess". */
	private static String propertyName(Method getter) {
		String name = getter.getName().substring(getter.getName().startsWith("is") ? 2 : 3);
		// Only the first letter is lowered: getURL gives "uRL".
		return Character.toLowerCase(name.charAt(0)) + name.substring(1);
	}

	private static void writeValue(StringBuilder json, Object value) {
		// An empty Optional is written as null and a present one as its content.
		if (value instanceof Optional) {
			value = ((Optional<?>) value).orElse(null);
		}
		if (value == null) {
			json.append("null");
		} else if (value instanceof Number || value instanceof Boolean) {
			json.append(value);
		} else if (value instanceof CharSequence || value instanceof Character || value instanceof Enum) {
			// Enums are written by name(), so an overridden toString does not change the output.
			writeString(json, value instanceof Enum ? ((Enum<?>) value).name() : value.toString());
		} else if (value instanceof Map) {
			json.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				if (isBlob(e.getValue())) {
					continue;
				}
				if (!first) {
					json.append(',');
				}
				first = false;
				// Map keys of any type become strings through String.valueOf; a null key is
				// written as "null".
				writeString(json, String.valueOf(e.getKey()));
				json.append(':');
				writeValue(json, e.getValue());
			}
			json.append('}');
		} else if (value instanceof Collection) {
			writeArray(json, ((Collection<?>) value).toArray());
		} else if (value.getClass().isArray()) {
			// Array.get boxes primitive elements, so an int[] {1, 2} is written as [1,2]; a byte[]
			// never gets here because every caller checks isBlob first.
			Object[] items = new Object[Array.getLength(value)];
			for (int i = 0; i < items.length; i++) {
				items[i] = Array.get(value, i);
			}
			writeArray(json, items);
		} else if (value.getClass().getName().startsWith("java.")) {
			writeString(json, value.toString());
		} else {
			json.append('{');
			// A nested bean gets continued=false, so its first property has no leading comma.
			writeProperties(json, value, false);
			json.append('}');
		}
	}

	private static void writeArray(StringBuilder json, Object[] items) {
		json.append('[');
		boolean first = true;
		for (Object item : items) {
			if (isBlob(item)) {
				continue;
			}
			if (!first) {
				json.append(',');
			}
			first = false;
			writeValue(json, item);
		}
		json.append(']');
	}

	private static void writeString(StringBuilder json, String s) {
		json.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				json.append("\\\"");
				break;
			case '\\':
				json.append("\\\\");
				break;
			case '\n':
				json.append("\\n");
				break;
			case '\r':
				json.append("\\r");
				break;
			case '\t':
				json.append("\\t");
				break;
			default:
				if (c < 0x20) {
					json.append(String.format("\\u%04x", (int) c));
				} else {
					json.append(c);
				}
			}
		}
		json.append('"');
	}
}
