/*
 * Wraps an engine in an interceptor object that passes each X4engine call on unchanged to the
 * engine it was built with, and returns that call's result. The builder holds no state, and
 * attachInterceptor makes a new wrapper on each call. The wrapper's only field is the wrapped
 * engine, so all engine state lives in the wrapped engine: status, end result, actions, parent
 * links, savepoints and the debug handler. Calls on the wrapper and on the inner engine therefore
 * read and change the same data.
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

@Deprecated
public class ProcessEventGeneratorInterceptorBuilder implements
		InterceptorBuilder {

	public ProcessEventGeneratorInterceptorBuilder() {
	}

	@Override
	public X4engine attachInterceptor(X4engine engine) {
		// Each call builds a fresh wrapper, so attaching twice gives a wrapper around a wrapper.
		return new ProcessEventGeneratorInterceptor(engine);
	}

	/** Engine wrapper that delegates every call to the wrapped engine. */
	static public class ProcessEventGeneratorInterceptor implements X4engine,
			Serializable {

		private static final long serialVersionUID = -4349751646970822484L;

		/**
		 * The wrapper is Serializable, but writing it also writes this field, which fails with
		 * NotSerializableException if the wrapped engine's class is not serializable.
		 */
		private final X4engine engine;

		public ProcessEventGeneratorInterceptor(X4engine engine) {
			// There is no null check here; a null engine fails with NullPointerException on the
			// first forwarded call.
			this.engine = engine;
		}

		@Override
		public boolean isInitOk() {
			return engine.isInitOk();
		}

		@Override
		public String getEngineInitError() {
			return engine.getEngineInitError();
		}

		@Override
		public boolean activateEngine() {
			return engine.activateEngine();
		}

		@Override
		public boolean passivateEngine() {
			return engine.passivateEngine();
		}

		@Override
		public void cleanUpEngine() {
			engine.cleanUpEngine();
		}

		@Override
		public boolean isRunning() {
			return engine.isRunning();
		}
	
		@Override
		public boolean execute() {
			return engine.execute();
		}

		@Override
		public boolean resume() {
			return engine.resume();
		}

		@Override
		public boolean step() {
			return engine.step();
		}

		@Override
		public boolean stop() {
			return engine.stop();
		}

		@Override
		public EngineContext getEngineContext() {
			return engine.getEngineContext();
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
		public String getEngineStatus() {
			return engine.getEngineStatus();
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
			// Setters change the wrapped engine directly, so a later getEndResult on either object
			// returns the same document.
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
			// The parent is stored in the wrapped engine, so getParentEngine and getRootEngine
			// report what that engine computes from it.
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
}
