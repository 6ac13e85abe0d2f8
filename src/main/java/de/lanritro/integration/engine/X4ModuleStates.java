package de.lanritro.integration.engine;

/**
 * Marker for the classes that carry an action's status (see X4Module: -999 not yet called, 999
 * skipped, -1 running or failed).
 */
public interface X4ModuleStates {
}
