/*
 * Contract for a workflow engine: lifecycle control, running through execute, resume, step and
 * stop, the end result and status, the map of action managers, and a parent and root chain for
 * sub-processes.
 */
package de.lanritro.integration.engine;

import de.lanritro.integration.engine.context.api.EngineContext;
import de.lanritro.integration.engine.debug.impl.DebugHandler;
import de.lanritro.integration.engine.tree.iXexecutionTreeItem;
import de.lanritro.integration.util.x4documents.X4Document;

import java.util.Map;

public interface X4engine {
	/**
	 * These names equal the ones X4ModuleImpl.initX4Module checks, and Stop and dummy modules
	 * write no trace log entry.
	 */
	public static final String START_MODULE_NAME = "Start";
	public static final String STOP_MODULE_NAME = "Stop";
	public static final String DUMMY_MODULE_NAME = "dummy";

	/**
	 * Debug levels are the distinct bit values 1, 2, 4 and 8, so several can be combined in one
	 * mask.
	 */
	public static final byte ERROR_DEBUG = 1;
	public static final byte ENGINE_DEBUG = 2;
	public static final byte NORMAL_DEBUG = 4;
	public static final byte DETAIL_DEBUG = 8;

	public static final int TRANSACTION_BEGIN = 1;
	public static final int TRANSACTION_END = 0;
	public static final int TRANSACTION_COMMIT = 16;
	public static final int TRANSACTION_ROLLBACK = 32;

	void setDebugHandler(DebugHandler debugHandler);

	DebugHandler getDebugHandler();

	boolean isInitOk();

	String getEngineInitError();

	boolean activateEngine();

	boolean passivateEngine();

	void cleanUpEngine();

	boolean isRunning();

	boolean execute();

	boolean resume();

	boolean step();

	boolean stop();

	EngineContext getEngineContext();

	X4Document getEndResult();

	int getEndStatus();

	String getEngineStatus();

	boolean isSubProcess();

	String getUserId();

	String getProcessFileName();

	void setEndResult(X4Document endResult);

	void setEndStatus(int endStatus);

	Map<Integer, X4ModuleManager> getActions();

	void setActions(Map<Integer, X4ModuleManager> actions);

	X4Document getInputForNextAction(iXexecutionTreeItem execTreeItem);

	iXexecutionTreeItem getExecPos();

	void setParentEngine(X4engine eng);
	X4engine getParentEngine();

	X4engine getRootEngine();
	
	public void markSavepoint();

}
