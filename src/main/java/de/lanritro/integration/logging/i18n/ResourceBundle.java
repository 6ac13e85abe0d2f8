/*
 * Caches one java.util.ResourceBundle per base name and passes string lookups through to it. The
 * cache is shared by all threads and never cleared, so a bundle that loads successfully is loaded
 * only once per JVM.
 */
package de.lanritro.integration.logging.i18n;

import de.lanritro.Copyright;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The message texts of log output, read from a properties bundle on the class path. The base name
 * is given with slashes, e.g. "de/lanritro/integration/general_bundle" for
 * de/lanritro/integration/general_bundle.properties. Texts with {0}, {1} ... are meant for
 * MessageFormat.
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public final class ResourceBundle {
	private static final Map<String, ResourceBundle> INSTANCES = new ConcurrentHashMap<>();

	private final java.util.ResourceBundle bundle;

	private ResourceBundle(String baseName) {
		// getBundle takes the JVM's default locale at first load; a later change of the default
		// locale does not affect a cached bundle.
		this.bundle = java.util.ResourceBundle.getBundle(baseName);
	}

	/**
	 * Returns the bundle for the base name, loaded once. A missing bundle throws
	 * MissingResourceException.
	 */
	public static ResourceBundle getInstance(String baseName) {
		// If loading throws, computeIfAbsent stores nothing and the exception reaches the caller,
		// so the next call tries again.
		return INSTANCES.computeIfAbsent(baseName, ResourceBundle::new);
	}

	/**
	 * Returns the text for the key. A missing key throws MissingResourceException.
	 */
	public String getString(String key) {
		return bundle.getString(key);
	}
}
