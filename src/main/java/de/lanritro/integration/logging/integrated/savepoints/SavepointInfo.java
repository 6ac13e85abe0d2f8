/*
 * Describes a savepoint's metadata, the part a storage can list without loading the engine state.
 */
package de.lanritro.integration.logging.integrated.savepoints;

import de.lanritro.Copyright;
import de.lanritro.integration.logging.integrated.tech.AdapterBasicInfo;
import de.lanritro.integration.logging.integrated.tech.ProcessBasicInfo;

import java.util.Map;

/**
 * What is known about a savepoint without its engine state: its id, when it was made and the
 * action the process resumes with (the next action, whose execution context carries pid and start
 * process).
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public interface SavepointInfo {

	/** Null until the savepoint has been stored. */
	SavepointId getId();

	long getTimestamp();

	AdapterBasicInfo getNextAction();

	Map<String, String> getProperties();

	default ProcessBasicInfo getStartProcess() {
		// Derives the start process through the next action's execution context, so it throws
		// NullPointerException if either of them is null.
		return getNextAction().getExecutionContext().getStartProcess();
	}
}
