/*
 * A mutable record implementing the whole action interface chain, so one object can serve as start
 * info, stop info and a savepoint's next action. Only process is fixed at construction. Every
 * other value is a public field that stays at its default (null or 0) until the creator sets it.
 */
package de.lanritro.integration.logging.integrated.tech;

import de.lanritro.Copyright;

/**
 * Filled field by field by its creator (the engine fills executionContext, actionId, label,
 * module and file for a savepoint's next action).
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class AdapterLogInfo implements AdapterStopInfo {

	private static final long serialVersionUID = 2269307232150834532L;

	public final ProcessBasicInfo process;
	/**
	 * Must be set before any context getter inherited from AdapterStartInfo is used, since those
	 * getters call through it.
	 */
	public ExecutionContext executionContext;
	public int actionId;
	public String label;
	public String module;
	public String file;
	public long startTime;
	public long stopTime;
	public int status;

	public AdapterLogInfo(ProcessBasicInfo process) {
		this.process = process;
	}

	@Override
	public ExecutionContext getExecutionContext() {
		return executionContext;
	}

	@Override
	public ProcessBasicInfo getProcess() {
		return process;
	}

	@Override
	public int getActionId() {
		return actionId;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public String getModule() {
		return module;
	}

	@Override
	public String getFile() {
		return file;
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
}
