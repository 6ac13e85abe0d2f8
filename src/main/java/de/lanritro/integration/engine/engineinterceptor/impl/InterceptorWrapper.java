/*
 * Forwarding base for engine interceptors: each X4engine method passes its call and arguments
 * straight to the wrapped engine and adds no behaviour. A subclass reaches the wrapped engine
 * through getX4engine and can override single methods to add work before or after delegating.
 * Because the class is Serializable, a wrapper can only be serialized if the engine it holds is
 * serializable too.
 */
package de.lanritro.integration.engine.engineinterceptor.impl;

import de.lanritro.integration.engine.X4ModuleManager;
import de.lanritro.integration.engine.X4engine;
import de.lanritro.integration.engine.context.api.EngineContext;
import de.lanritro.integration.engine.debug.impl.DebugHandler;
import de.lanritro.integration.engine.tree.iXexecutionTreeItem;
import de.lanritro.integration.util.x4documents.X4Document;

import java.io.Serializable;
import java.util.Map;

public class InterceptorWrapper implements X4engine,Serializable {

    private static final long serialVersionUID = 4115754890734290747L;

    /**
     * Set once; null is not rejected, so any forwarded call would then throw NullPointerException.
     */
    private final X4engine engine;

    public InterceptorWrapper(X4engine engine) {
	super();
	this.engine= engine;
    }

    /**
     * Gives subclasses the wrapped engine so their overrides can call it directly.
     */
    protected X4engine getX4engine(){
	return engine;
    }


    @Override
    public boolean activateEngine() {
	return engine.activateEngine();
    }

    @Override
    public void cleanUpEngine() {
	engine.cleanUpEngine();
    }

    /**
     * Returns exactly what the wrapped engine returns; no context closing or thread-local set-up
     * happens here.
     */
    @Override
    public boolean execute() {
	return engine.execute();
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
    public String getProcessFileName() {
	return engine.getProcessFileName();
    }

    @Override
    public String getUserId() {
	return engine.getUserId();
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
    public boolean isSubProcess() {
	return engine.isSubProcess();
    }

    @Override
    public boolean passivateEngine() {
	return engine.passivateEngine();
    }

    @Override
    public boolean resume() {
	return engine.resume();
    }

    /**
     * Passes the wrapped engine's running flag through unchanged; ending the run has no extra
     * effect here.
     */
    @Override
    public boolean step() {
	return engine.step();
    }

    @Override
    public boolean stop() {
	// Stops only the wrapped engine; the engine context is left as it is.
	return engine.stop();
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
	// The execution position is handed on unchanged, so the wrapped engine decides which input
	// document to return.
	return engine.getInputForNextAction(execPosition);
    }

    @Override
    public void setParentEngine(X4engine parent) {
	// Sets the parent on the wrapped engine, not on this wrapper.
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
	// The handler is stored on the wrapped engine, so any other wrapper around that same engine
	// sees it as well.
	engine.setDebugHandler(debugHandler);
    }

    @Override
    public DebugHandler getDebugHandler() {
	return engine.getDebugHandler();
    }

}
