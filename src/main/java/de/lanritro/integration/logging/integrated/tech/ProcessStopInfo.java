/*
 * Adds the end time and engine status to a process run record, used alike for finish, suspend and
 * abort.
 */
package de.lanritro.integration.logging.integrated.tech;

import de.lanritro.Copyright;

/**
 * A process run that has finished, was suspended (savepoint "STOP") or aborted, with the end
 * status of the engine.
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public interface ProcessStopInfo extends ProcessStartInfo {

	long getStopTime();

	int getStatus();
}
