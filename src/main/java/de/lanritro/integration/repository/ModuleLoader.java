/*
 * Lets the licence check ask a mounted module whether it is sealed and how many processes it adds
 * to the count.
 */
package de.lanritro.integration.repository;

/**
 * A module of processes mounted into the repository. The licence counts a module's processes once
 * per module, and not at all for a sealed module.
 */
public interface ModuleLoader {

	/**
	 * True when the module carries a valid seal (see SealCalculator).
	 */
	boolean isSealed();

	long getNumberOfProcesses();
}
