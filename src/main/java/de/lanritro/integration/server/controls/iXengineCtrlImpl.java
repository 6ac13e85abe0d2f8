/*
 * Wraps an engine bean and remembers which run it belongs to. initEngine records the user and
 * workflow before delegating, and resumeSavepoint takes user, workflow and pid from the saved
 * engine's context. All other methods delegate unchanged.
 */
package de.lanritro.integration.server.controls;

import de.lanritro.Copyright;
import de.lanritro.integration.engine.X4engine;
import de.lanritro.integration.engine.bean.iXengineInterface;
import de.lanritro.integration.server.utils.ProcessIdGenerator;

import java.rmi.RemoteException;
import java.util.Map;

/**
 * Delegates to the engine bean and records what initEngine or resumeSavepoint started. The ID
 * is a new process ID when the control is created and the engine's own PID after
 * resumeSavepoint.
 */
@Copyright("Copyright by Example Vendor. All rights reserved.")
public class iXengineCtrlImpl implements iXengineCtrl {

	private final iXengineInterface bean;
	/**
	 * Null until initEngine or resumeSavepoint has run.
	 */
	private String userID;
	private String workflowName;
	/**
	 * A fresh id is drawn for every control, even one that is then resumed and gets the engine's
	 * pid instead.
	 */
	private long pid = ProcessIdGenerator.generatePID();

	public iXengineCtrlImpl(final iXengineInterface bean) {
		this.bean = bean;
	}

	@Override
	public String getUserID() {
		return userID;
	}

	@Override
	public String getWorkflowName() {
		return workflowName;
	}

	@Override
	public long getPid() {
		return pid;
	}

	@Override
	public boolean initEngine(String userId, String wrkFile, Map<String, Object> params, Object in, Object initParams) throws RemoteException {
		// Recorded before the bean call, so the values are kept even when initialisation fails or
		// throws.
		this.userID = userId;
		this.workflowName = wrkFile;
		return bean.initEngine(userId, wrkFile, params, in, initParams);
	}

	@Override
	public String getEngineInitErrorMsg() throws RemoteException {
		return bean.getEngineInitErrorMsg();
	}

	@Override
	public boolean isRunning() throws RemoteException {
		return bean.isRunning();
	}

	@Override
	public boolean execute() throws RemoteException {
		return bean.execute();
	}

	@Override
	public boolean resumeSavepoint(X4engine engine) throws RemoteException {
		// Read before delegating, so getPid reflects the resumed process even when the bean's
		// resume fails.
		this.userID = engine.getEngineContext().getUserId();
		this.workflowName = engine.getEngineContext().getWorkflowName();
		this.pid = engine.getEngineContext().getPID();
		return bean.resumeSavepoint(engine);
	}

	@Override
	public boolean resume() throws RemoteException {
		return bean.resume();
	}

	@Override
	public boolean step() throws RemoteException {
		return bean.step();
	}

	@Override
	public boolean stop() throws RemoteException {
		return bean.stop();
	}

	@Override
	public String getEngineStatus() throws RemoteException {
		return bean.getEngineStatus();
	}

	@Override
	public Object getEndResult() throws RemoteException {
		return bean.getEndResult();
	}

	@Override
	public int getEndStatus() throws RemoteException {
		return bean.getEndStatus();
	}

	@Override
	public void removeEngine() throws RemoteException {
		bean.removeEngine();
	}
}
