/*
 * Serializable because contexts are stored with savepoints; the process infos and the business
 * records extend it, so every event names its run.
 */
package de.lanritro.integration.logging.integrated.tech;

import de.lanritro.Copyright;

import java.io.Serializable;

/**
 * Where something happens inside a process run: the pid of the run, whether it happens in a
 * subprocess, the stack path (e.g. "!0[1].7[2]") and the start (root) process of the run.
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public interface ExecutionContext extends Serializable {

	long getPid();

	boolean isSubprocess();

	String getStackPath();

	ProcessBasicInfo getStartProcess();
}
