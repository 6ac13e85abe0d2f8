// Stand-in for org.shiftone.cache.CacheConfiguration of the ShiftOne object cache (no package registry serves it).
package org.shiftone.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Named cache factories read from properties of the form
 * <pre>
 * shiftone.cache.factory.&lt;name&gt;.class=&lt;CacheFactory class with a public no-argument constructor&gt;
 * </pre>
 */
public class CacheConfiguration {

	private static final String PREFIX = "shiftone.cache.factory.";
	private static final String SUFFIX = ".class";

	private final Map<String, CacheFactory> factories = new HashMap<>();

	public CacheConfiguration(Properties properties) throws ReflectiveOperationException {
		for (String key : properties.stringPropertyNames()) {
			if (key.startsWith(PREFIX) && key.endsWith(SUFFIX) && key.length() > PREFIX.length() + SUFFIX.length()) {
				String name = key.substring(PREFIX.length(), key.length() - SUFFIX.length());
				String className = properties.getProperty(key).trim();
				factories.put(name, (CacheFactory) Class.forName(className).getDeclaredConstructor().newInstance());
			}
		}
	}

	public CacheFactory getCacheFactory(String name) {
		CacheFactory factory = factories.get(name);
		if (factory == null) {
			throw new IllegalArgumentException("no cache factory named " + name);
		}
		return factory;
	}
}
