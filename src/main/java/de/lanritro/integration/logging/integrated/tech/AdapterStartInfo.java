/*
 * Lets an action be used wherever an ExecutionContext is expected by forwarding every context
 * getter to getExecutionContext(), so the action and its context always agree.
 */
package de.lanritro.integration.logging.integrated.tech;

import de.lanritro.Copyright;

/**
 * An action that starts. As an execution context it answers with the action's own context.
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public interface AdapterStartInfo extends AdapterBasicInfo, ExecutionContext {

	long getStartTime();

	@Override
	default long getPid() {
		// Throws NullPointerException while the execution context is still null.
		return getExecutionContext().getPid();
	}

	@Override
	default boolean isSubprocess() {
		return getExecutionContext().isSubprocess();
	}

	@Override
	default String getStackPath() {
		return getExecutionContext().getStackPath();
	}

	@Override
	default ProcessBasicInfo getStartProcess() {
		return getExecutionContext().getStartProcess();
	}
}
