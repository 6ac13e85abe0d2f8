/*
 * A process event tied to its execution context, naming the process and the time it started or
 * resumed.
 */
package de.lanritro.integration.logging.integrated.tech;

import de.lanritro.Copyright;

/**
 * A process run that starts or resumes.
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public interface ProcessStartInfo extends ExecutionContext {

	ProcessBasicInfo getProcess();

	long getStartTime();
}
