/*
 * Supplies empty bodies for the three callbacks BootstrapListener leaves abstract, and inherits
 * the interface's empty initialize.
 */
package de.lanritro.x4.server.bootstrap;

/**
 * A listener that does nothing; subclasses override the events they need. It is abstract, so the
 * class-path scan does not create it on its own.
 */
public abstract class BootstrapListenerAdapter implements BootstrapListener {

    @Override
    public void serverStarted() {
    }

    @Override
    public void licenseLoaded() {
    }

    @Override
    public void serverShutdown() {
    }
}
