/*
 * Declares one callback per lifecycle event: process start, finish, suspend, resume and abort;
 * child processes started synchronously or asynchronously, and their return; savepoints created
 * and resumed; and actions started and stopped. Start events receive start infos, and end events
 * receive stop infos, which add the end time and status.
 */
package de.lanritro.integration.logging.integrated.tech;

import de.lanritro.Copyright;
import de.lanritro.integration.logging.integrated.savepoints.SavepointInfo;

/**
 * Technical logging callbacks an integrator implements (class named by the tech element of
 * repository-0 logging.config, see LogConfigReader).
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public interface IntegratedTechLogging {

	void processStarted(ProcessStartInfo info);

	void processFinished(ProcessStopInfo info);

	void processSuspended(ProcessStopInfo info);

	void processResumed(ProcessStartInfo info);

	void processAborted(ProcessStopInfo info);

	void childProcessStarted(ChildProcessStartInfo info);

	void childProcessStartedAsynchron(ChildProcessStartInfo info);

	void childProcessReturned(ChildProcessStopInfo info);

	void savepointCreated(SavepointInfo info);

	void savepointResumed(SavepointInfo info);

	void adapterStarted(AdapterStartInfo info);

	void adapterStopped(AdapterStopInfo info);
}
