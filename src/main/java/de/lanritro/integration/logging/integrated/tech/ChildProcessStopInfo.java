/*
 * Extends the start record with the end time and status once the subprocess has returned to its
 * parent.
 */
package de.lanritro.integration.logging.integrated.tech;

import de.lanritro.Copyright;

/**
 * A subprocess that returned to the action of its parent that started it.
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public interface ChildProcessStopInfo extends ChildProcessStartInfo {

	long getStopTime();

	int getStatus();
}
