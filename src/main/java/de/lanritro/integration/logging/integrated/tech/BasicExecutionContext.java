/*
 * An ExecutionContext whose four values are fixed at construction; it defines no equals, so two
 * contexts compare by identity.
 */
package de.lanritro.integration.logging.integrated.tech;

import de.lanritro.Copyright;

@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class BasicExecutionContext implements ExecutionContext {

	private static final long serialVersionUID = -3006424958251737270L;

	private final long pid;
	private final boolean subprocess;
	private final String stackPath;
	private final ProcessBasicInfo startProcess;

	public BasicExecutionContext(long pid, boolean subprocess, String stackPath, ProcessBasicInfo startProcess) {
		this.pid = pid;
		this.subprocess = subprocess;
		this.stackPath = stackPath;
		this.startProcess = startProcess;
	}

	@Override
	public long getPid() {
		return pid;
	}

	@Override
	public boolean isSubprocess() {
		return subprocess;
	}

	@Override
	public String getStackPath() {
		return stackPath;
	}

	@Override
	public ProcessBasicInfo getStartProcess() {
		return startProcess;
	}

	@Override
	public String toString() {
		// Leaves out the subprocess flag; for example, it gives "[Pid:42] [StackPath:!0[1]]
		// [StartProcess:1/P.wrf]".
		return "[Pid:" + pid + "] [StackPath:" + stackPath + "] [StartProcess:" + startProcess + "]";
	}
}
