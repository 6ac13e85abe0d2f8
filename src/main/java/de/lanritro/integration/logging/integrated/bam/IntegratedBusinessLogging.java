/*
 * Declares the three business callbacks; each argument is itself an ExecutionContext, so an
 * implementation can link data, messages and status with the technical events of the same pid.
 */
package de.lanritro.integration.logging.integrated.bam;

import de.lanritro.Copyright;

/**
 * Business logging callbacks an integrator implements together with IntegratedTechLogging (class
 * named by the tech element of repository-0 logging.config, see LogConfigReader).
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public interface IntegratedBusinessLogging {

	void recordData(BusinessLogData info);

	void recordMessage(BusinessLogMessage info);

	void setBusinessStatus(BusinessLogStatus info);
}
