/*
 * Appends one string per tech or business logging callback to the static CALLS list, in the order
 * the calls arrive; savepointCreated also keeps its SavepointInfo in SAVEPOINTS. Both lists are
 * copy-on-write, so engine threads can append while a test thread iterates them. They are shared
 * by every instance and never cleared here, so tests reset them themselves.
 */
package de.lanritro.integration.logging;

import de.lanritro.integration.logging.integrated.bam.BusinessLogData;
import de.lanritro.integration.logging.integrated.bam.BusinessLogMessage;
import de.lanritro.integration.logging.integrated.bam.BusinessLogStatus;
import de.lanritro.integration.logging.integrated.bam.IntegratedBusinessLogging;
import de.lanritro.integration.logging.integrated.savepoints.SavepointInfo;
import de.lanritro.integration.logging.integrated.tech.AdapterStartInfo;
import de.lanritro.integration.logging.integrated.tech.AdapterStopInfo;
import de.lanritro.integration.logging.integrated.tech.ChildProcessStartInfo;
import de.lanritro.integration.logging.integrated.tech.ChildProcessStopInfo;
import de.lanritro.integration.logging.integrated.tech.IntegratedTechLogging;
import de.lanritro.integration.logging.integrated.tech.ProcessStartInfo;
import de.lanritro.integration.logging.integrated.tech.ProcessStopInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An integrator's tech and business logging class, named by the tech element of a test's
 * logging.config; records the calls it gets as "call" or "call user/process".
 */
public class RecordingTechLogging implements IntegratedTechLogging, IntegratedBusinessLogging {

	/**
	 * Entries are the bare callback name, except the two savepoint callbacks, which append the
	 * start process's user and process.
	 */
	static final List<String> CALLS = new CopyOnWriteArrayList<>();
	/**
	 * Only savepointCreated adds here, one entry each time, in step with its line in CALLS.
	 */
	static final List<SavepointInfo> SAVEPOINTS = new CopyOnWriteArrayList<>();

	@Override
	public void processStarted(ProcessStartInfo info) {
		CALLS.add("processStarted");
	}

	@Override
	public void processFinished(ProcessStopInfo info) {
		CALLS.add("processFinished");
	}

	@Override
	public void processSuspended(ProcessStopInfo info) {
		CALLS.add("processSuspended");
	}

	@Override
	public void processResumed(ProcessStartInfo info) {
		CALLS.add("processResumed");
	}

	@Override
	public void processAborted(ProcessStopInfo info) {
		CALLS.add("processAborted");
	}

	@Override
	public void childProcessStarted(ChildProcessStartInfo info) {
		CALLS.add("childProcessStarted");
	}

	@Override
	public void childProcessStartedAsynchron(ChildProcessStartInfo info) {
		CALLS.add("childProcessStartedAsynchron");
	}

	@Override
	public void childProcessReturned(ChildProcessStopInfo info) {
		CALLS.add("childProcessReturned");
	}

	@Override
	public void savepointCreated(SavepointInfo info) {
		// getUserIdAndProcessName gives the "user/process" part that the class comment describes,
		// after one space.
		CALLS.add("savepointCreated " + info.getStartProcess().getUserIdAndProcessName());
		// The whole info is kept so that a test can inspect fields the CALLS string leaves out.
		SAVEPOINTS.add(info);
	}

	@Override
	public void savepointResumed(SavepointInfo info) {
		// A resume adds nothing to SAVEPOINTS.
		CALLS.add("savepointResumed " + info.getStartProcess().getUserIdAndProcessName());
	}

	@Override
	public void adapterStarted(AdapterStartInfo info) {
		CALLS.add("adapterStarted");
	}

	@Override
	public void adapterStopped(AdapterStopInfo info) {
		CALLS.add("adapterStopped");
	}

	@Override
	public void recordData(BusinessLogData info) {
		// The business logging callbacks keep only their name; the payload is dropped.
		CALLS.add("recordData");
	}

	@Override
	public void recordMessage(BusinessLogMessage info) {
		CALLS.add("recordMessage");
	}

	@Override
	public void setBusinessStatus(BusinessLogStatus info) {
		CALLS.add("setBusinessStatus");
	}
}
