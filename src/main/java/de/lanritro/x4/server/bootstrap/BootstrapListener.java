/*
 * Declares the four life-cycle callbacks; only initialize has an empty default, so every
 * implementation must supply serverStarted, licenseLoaded and serverShutdown, or extend
 * BootstrapListenerAdapter.
 */
package de.lanritro.x4.server.bootstrap;

/**
 * Told by iXserv about the server's life cycle. iXserv finds the implementations by a class-path
 * scan; each needs a public no-arg constructor or a public static field INSTANCE.
 */
public interface BootstrapListener {

    /**
     * Called for every listener before any of them gets serverStarted.
     */
    default void initialize() {
    }

    void serverStarted();

    /**
     * Called only when a valid licence was loaded, and again on each later licence load.
     */
    void licenseLoaded();

    void serverShutdown();
}
