/*
 * A mutable process record whose public fields are filled in after construction. It serves as both
 * start and stop info and forwards all ExecutionContext getters to executionContext.
 */
package de.lanritro.integration.logging.integrated.tech;

import de.lanritro.Copyright;

/**
 * Filled field by field by its creator (EngineContext.createProcessLogInto sets process and
 * executionContext). As an execution context it answers with executionContext.
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class ProcessLogInfo implements ProcessStopInfo {

	private static final long serialVersionUID = -1529128815870565848L;

	public ProcessBasicInfo process;
	public ExecutionContext executionContext;
	public long startTime;
	public long stopTime;
	public int status;

	@Override
	public ProcessBasicInfo getProcess() {
		return process;
	}

	/**
	 * This getter belongs to none of the implemented interfaces, so it is reachable only through
	 * this class.
	 */
	public ExecutionContext getExecutionContext() {
		return executionContext;
	}

	@Override
	public long getStartTime() {
		return startTime;
	}

	@Override
	public long getStopTime() {
		return stopTime;
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public long getPid() {
		// Throws NullPointerException until executionContext has been set.
		return executionContext.getPid();
	}

	@Override
	public boolean isSubprocess() {
		return executionContext.isSubprocess();
	}

	@Override
	public String getStackPath() {
		return executionContext.getStackPath();
	}

	@Override
	public ProcessBasicInfo getStartProcess() {
		return executionContext.getStartProcess();
	}
}
