/*
 * Links a started subprocess to the parent action that launched it, together with its start time;
 * it carries no execution context of its own.
 */
package de.lanritro.integration.logging.integrated.tech;

import de.lanritro.Copyright;

/**
 * A subprocess started by an action (the parent's current action) of its parent process.
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public interface ChildProcessStartInfo {

	AdapterBasicInfo getParentCurrentAction();

	ProcessBasicInfo getChildProcess();

	long getStartTime();
}
