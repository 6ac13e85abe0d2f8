/*
 * Serializable because a savepoint's next action is written into savepoint files; the objects it
 * returns must then be serializable as well.
 */
package de.lanritro.integration.logging.integrated.tech;

import de.lanritro.Copyright;

import java.io.Serializable;

/**
 * One action of a process: the process it belongs to, its id, label and module, the file the
 * module works on (may be null, see Log.extractFileForModule) and its execution context.
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public interface AdapterBasicInfo extends Serializable {

	ExecutionContext getExecutionContext();

	ProcessBasicInfo getProcess();

	int getActionId();

	String getLabel();

	String getModule();

	String getFile();
}
