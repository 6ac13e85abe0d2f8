/*
 * Wraps an engine so that its engine context is closed when a run ends. ClosingInterceptor
 * forwards every X4engine call to the wrapped engine. It adds closing only after execute, after a
 * step that returns false, after stop, and in cleanUpEngine, which first rolls back an open
 * transaction. execute, step and cleanUpEngine leave the context open for sub-process engines,
 * while stop closes it in every case. The builder returns a new interceptor around the engine it
 * is given.
 */
package de.lanritro.integration.engine.engineinterceptor.impl;

import de.lanritro.integration.engine.X4ModuleManager;
import de.lanritro.integration.engine.X4engine;
import de.lanritro.integration.engine.context.api.EngineContext;
import de.lanritro.integration.engine.debug.impl.DebugHandler;
import de.lanritro.integration.engine.engineinterceptor.api.InterceptorBuilder;
import de.lanritro.integration.engine.tree.iXexecutionTreeItem;
import de.lanritro.integration.util.x4documents.X4Document;

import java.io.Serializable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides an interceptor to close the engine context
 */
public class ContextVariablesClosingInterceptorBuilder implements InterceptorBuilder {

    public static class ClosingInterceptor implements X4engine,Serializable {

	private static final long serialVersionUID = -3508864246270701950L;

	private final X4engine engine;
	/**
	 * Logs under the X4engine class name, not this class.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(X4engine.class);

	public ClosingInterceptor(X4engine engine) {
	    super();
	    this.engine= engine;
	}

	@Override
	public boolean activateEngine() {
	    return engine.activateEngine();
	}

	@Override
	public void cleanUpEngine() {
	    // Cleanup errors are logged and swallowed, so the rollback and close below still run.
	    try {
		engine.cleanUpEngine();
	    } catch (Exception e) {
		LOGGER.error("Problems during engine cleanup.", e);
	    }
	    // Sub-process engines skip both the rollback and the close.
	    if (!engine.isSubProcess()) {
		try {
		    // An open transaction is rolled back and its flag cleared before the context is
		    // closed. A failure in this block is only logged, and the close below runs anyway
		    // because it sits outside the try.
		    if (engine.getEngineContext().isInTx()) {
			engine.getEngineContext().getUserTX().rollback();
			engine.getEngineContext().setTxFlag(false);
		    }
		} catch (Exception e) {
		    LOGGER.error(e.getMessage(), e);
		}
		engine.getEngineContext().close();

	    }

	}

	@Override
	public boolean execute() {
	    boolean flag= false;
	    // The finally closes the context even when execute throws; for a sub-process it stays
	    // open.
	    try {
		flag= engine.execute();
		return flag;
	    } finally {
		if (!engine.isSubProcess()) {
		    engine.getEngineContext().close();
		}
	    }
	}

	@Override
	public boolean step() {
	    // A false result from step is taken as the end of the run and triggers the close check.
	    return conditionalContextClose(engine.step());
	}

	/**
	 * Closes the engine context, if the engine is not running and not a
	 * sub-engine
	 *
	 * @param flag true, if the engine is running
	 * @return flag
	 */
	private boolean conditionalContextClose(boolean flag) {
	    // The two placeholders receive the flag and the sub-process state, printed next to each
	    // other.
	    LOGGER.debug("conditionalContextclose: {}"+"{}", flag, isSubProcess());
	    if (!flag && !isSubProcess()) {
		engine.getEngineContext().close();
	    }
	    return flag;
	}

	@Override
	public X4Document getEndResult() {
	    return engine.getEndResult();
	}

	@Override
	public int getEndStatus() {
	    return engine.getEndStatus();
	}

	@Override
	public EngineContext getEngineContext() {
	    return engine.getEngineContext();
	}

	@Override
	public String getEngineInitError() {
	    return engine.getEngineInitError();
	}

	@Override
	public String getEngineStatus() {
	    return engine.getEngineStatus();
	}

	@Override
	public boolean isInitOk() {
	    return engine.isInitOk();
	}

	@Override
	public boolean isRunning() {
	    return engine.isRunning();
	}

	@Override
	public boolean passivateEngine() {
	    return engine.passivateEngine();
	}

	@Override
	public boolean resume() {
	    return engine.resume();
	}

	@Override
	public boolean stop() {
	    // Unlike execute and step, this closes the context even for a sub-process engine, and does
	    // so whatever the stop result is.
	    boolean flag= engine.stop();
	    engine.getEngineContext().close();
	    return flag;
	}

	@Override
	public boolean isSubProcess() {
	    return engine.isSubProcess();
	}

	@Override
	public String getUserId() {
	    return engine.getUserId();
	}

	@Override
	public String getProcessFileName() {
	    return engine.getProcessFileName();
	}

	@Override
	public void setEndResult(X4Document result) {
	    engine.setEndResult(result);
	}

	@Override
	public void setEndStatus(int status) {
	    engine.setEndStatus(status);
	}

	@Override
	public Map<Integer, X4ModuleManager> getActions() {
	    return engine.getActions();
	}

	@Override
	public void setActions(Map<Integer, X4ModuleManager> actions) {
	    engine.setActions(actions);
	}

	@Override
	public iXexecutionTreeItem getExecPos() {
	    return engine.getExecPos();
	}

	@Override
	public X4Document getInputForNextAction(iXexecutionTreeItem execPosition) {
	    return engine.getInputForNextAction(execPosition);
	}

	@Override
	public void setParentEngine(X4engine parent) {
	    engine.setParentEngine(parent);
	}

	@Override
	public X4engine getRootEngine() {
	    return engine.getRootEngine();
	}

	@Override
	public X4engine getParentEngine() {
	    return engine.getParentEngine();
	}

	@Override
	public void markSavepoint() {
	    engine.markSavepoint();
	}

	@Override
	public void setDebugHandler(DebugHandler debugHandler) {
	    engine.setDebugHandler(debugHandler);

	}

	@Override
	public DebugHandler getDebugHandler() {
	    return engine.getDebugHandler();
	}


    }

    /**
     * Each call returns a new interceptor, so wrapping the same engine twice gives two layers.
     */
    @Override
    public X4engine attachInterceptor(X4engine engine) {
	return new ClosingInterceptor(engine);
    }

}
