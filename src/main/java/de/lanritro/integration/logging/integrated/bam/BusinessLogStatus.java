/*
 * Defines the business status value a run reports, carrying the run's execution context so the
 * status can be tied to its pid.
 */
package de.lanritro.integration.logging.integrated.bam;

import de.lanritro.Copyright;
import de.lanritro.integration.logging.integrated.tech.ExecutionContext;

/**
 * The business status a process run sets for itself.
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public interface BusinessLogStatus extends ExecutionContext {

	String getStatus();
}
