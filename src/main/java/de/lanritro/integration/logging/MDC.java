/*
 * Wraps the slf4j MDC with one set, get and remove method per diagnostic key, so callers never
 * spell key strings themselves. Every setter goes through put, which turns a null value into a
 * removal. Getters read the raw string, and the remove methods delete the key directly. All values
 * live in the calling thread's context, so a thread that sets them must remove them before it is
 * reused, or later log lines carry stale entries.
 */
package de.lanritro.integration.logging;

import de.lanritro.Copyright;

/**
 * Typed access to the diagnostic context of the current thread, backed by the slf4j MDC. The keys
 * below are the names a log layout uses, e.g. %X{WorkflowName}.
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public final class MDC {
	/**
	 * These constant values are the key names stored in the MDC; renaming one changes what log
	 * layouts must reference.
	 */
	public static final String INSTANCE_NAME = "InstanceName";
	public static final String USER_ID = "UserId";
	public static final String PROCESS_ID = "ProcessId";
	public static final String WORKFLOW_NAME = "WorkflowName";
	public static final String START_PROCESS_PATH = "StartProcessPath";
	public static final String ACTION_ID = "ActionId";
	public static final String ACTION_LABEL = "ActionLabel";
	public static final String MODULE_ID = "ModuleId";
	public static final String MESSAGE_ID = "MessageId";

	private MDC() {
	}

	/** A null value removes the key, as the slf4j MDC cannot hold null with every binding. */
	private static void put(String key, String value) {
		// Example: setUserId(null) after setUserId("7") leaves no UserId key, so getUserId()
		// returns null instead of the old "7".
		if (value == null) {
			org.slf4j.MDC.remove(key);
		} else {
			org.slf4j.MDC.put(key, value);
		}
	}

	public static void setInstanceName(String instanceName) {
		put(INSTANCE_NAME, instanceName);
	}

	public static String getInstanceName() {
		return org.slf4j.MDC.get(INSTANCE_NAME);
	}

	public static void removeInstanceName() {
		org.slf4j.MDC.remove(INSTANCE_NAME);
	}

	public static void setUserId(String userId) {
		put(USER_ID, userId);
	}

	public static String getUserId() {
		return org.slf4j.MDC.get(USER_ID);
	}

	public static void removeUserId() {
		org.slf4j.MDC.remove(USER_ID);
	}

	/**
	 * A long is never null, so this setter always stores a value; getProcessId returns it as a
	 * decimal string, e.g. 42 becomes "42".
	 */
	public static void setProcessId(long processId) {
		put(PROCESS_ID, Long.toString(processId));
	}

	public static String getProcessId() {
		return org.slf4j.MDC.get(PROCESS_ID);
	}

	public static void removeProcessId() {
		org.slf4j.MDC.remove(PROCESS_ID);
	}

	public static void setWorkflowName(String workflowName) {
		put(WORKFLOW_NAME, workflowName);
	}

	public static String getWorkflowName() {
		return org.slf4j.MDC.get(WORKFLOW_NAME);
	}

	public static void removeWorkflowName() {
		org.slf4j.MDC.remove(WORKFLOW_NAME);
	}

	public static void setStartProcessPath(String startProcessPath) {
		put(START_PROCESS_PATH, startProcessPath);
	}

	public static String getStartProcessPath() {
		return org.slf4j.MDC.get(START_PROCESS_PATH);
	}

	public static void removeStartProcessPath() {
		org.slf4j.MDC.remove(START_PROCESS_PATH);
	}

	public static void setActionId(String actionId) {
		put(ACTION_ID, actionId);
	}

	public static String getActionId() {
		return org.slf4j.MDC.get(ACTION_ID);
	}

	public static void removeActionId() {
		org.slf4j.MDC.remove(ACTION_ID);
	}

	public static void setActionLabel(String actionLabel) {
		put(ACTION_LABEL, actionLabel);
	}

	public static String getActionLabel() {
		return org.slf4j.MDC.get(ACTION_LABEL);
	}

	public static void removeActionLabel() {
		org.slf4j.MDC.remove(ACTION_LABEL);
	}

	public static void setModuleId(String moduleId) {
		put(MODULE_ID, moduleId);
	}

	public static String getModuleId() {
		return org.slf4j.MDC.get(MODULE_ID);
	}

	public static void removeModuleId() {
		org.slf4j.MDC.remove(MODULE_ID);
	}

	public static void setMessageId(String messageId) {
		put(MESSAGE_ID, messageId);
	}

	public static String getMessageId() {
		return org.slf4j.MDC.get(MESSAGE_ID);
	}

	public static void removeMessageId() {
		org.slf4j.MDC.remove(MESSAGE_ID);
	}
}
