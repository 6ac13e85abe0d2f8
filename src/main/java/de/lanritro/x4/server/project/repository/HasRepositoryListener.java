/*
 * Adds listener registration to Repository; both defaults ignore the listener unless overridden.
 */
package de.lanritro.x4.server.project.repository;

public interface HasRepositoryListener extends Repository {
    default void addListener(RepositoryListener listener) {
    }

    default void removeListener(RepositoryListener listener) {
    }
}
