/*
 * Adds the end time and the engine's end status to a started action; both are read after the
 * action has ended.
 */
package de.lanritro.integration.logging.integrated.tech;

import de.lanritro.Copyright;

/**
 * An action that has ended, with its end time and status.
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public interface AdapterStopInfo extends AdapterStartInfo {

	long getStopTime();

	int getStatus();
}
