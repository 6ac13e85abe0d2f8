/*
 * Maps each licence reaction to two flags: whether the run is recorded as a violation and whether
 * it may go on. Both constants let the class run.
 */
package de.lanritro.integration.server.license;

/**
 * What happens when a module or adapter class runs that the licence does not cover.
 */
public enum Reaction {
	/** Runs; not a violation. */
	Execute(false, true),
	/** Runs, and the run is recorded as a licence violation. */
	Log(true, true);

	/** The run is a licence violation and is recorded. */
	public final boolean isViolation;
	/** The class may run. */
	public final boolean canContinue;

	Reaction(boolean isViolation, boolean canContinue) {
		this.isViolation = isViolation;
		this.canContinue = canContinue;
	}
}
