/*
 * Holds one registry of module loaders for the whole JVM, keyed by their root folder path.
 * register fills it, and getLoaderFor finds the module that a process path lies in.
 */
package de.lanritro.integration.repository;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the module loaders mounted into the repository, each under the x4db path of its root
 * folder (e.g. "1/Project").
 */
public enum ModulePlugin {
	INSTANCE;

	private final Plugins plugins = new Plugins();

	public Plugins getPlugins() {
		return plugins;
	}

	public static final class Plugins {
		/**
		 * A concurrent map, so loaders can be registered and looked up from different threads;
		 * registering the same root again replaces the loader.
		 */
		private final Map<Path, ModuleLoader> loaders = new ConcurrentHashMap<>();

		public void register(Path root, ModuleLoader loader) {
			loaders.put(root, loader);
		}

		/**
		 * The loader whose root folder contains the given x4db path, e.g. "1/Project/a/p.wrf".
		 */
		public Optional<ModuleLoader> getLoaderFor(Path path) {
			// Path.startsWith compares whole name elements, so the root "1/Project" matches
			// "1/Project/a/p.wrf" but not "1/Projects/p.wrf". When no root matches, the result is
			// an empty Optional.
			return loaders.entrySet().stream()
					.filter(e -> path.startsWith(e.getKey()))
					.map(Map.Entry::getValue)
					.findFirst();
		}
	}
}
