/*
 * Drives a single engine held in one field, without an EJB container. initEngine builds that
 * engine through the factory with a transaction looked up in JNDI, and the remaining operations
 * delegate to it. resumeSavepoint replaces the held engine with a restored one, reattaches the
 * standard interceptors, refreshes the transaction on it and its parents, and then resumes from
 * the root. Most calls first set the MDC instance name so their log lines carry it. initEngine or
 * resumeSavepoint must run before the delegating methods, because those dereference the field
 * directly.
 */
package de.lanritro.integration.engine.bean;

import de.lanritro.integration.engine.X4engine;
import de.lanritro.integration.engine.X4engineFactory;
import de.lanritro.integration.engine.context.api.EngineContext;
import de.lanritro.integration.logging.MDC;
import de.lanritro.integration.server.Keywords;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentException;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.rmi.RemoteException;
import java.util.Map;

import javax.ejb.SessionContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Non-EJB implementation of the iX engine interface.
 */
public class iXengineNoEJB implements iXengineInterface {
	protected static final long serialVersionUID = 9034399120592566659L;

	protected static final String MODULE_NAME = "iXengineEJB[iXengineEJB]";

	protected static final Logger LOGGER = LoggerFactory.getLogger(iXengineNoEJB.class);

	/**
	 * Set by initEngine or resumeSavepoint and cleared by removeEngine; the delegating methods
	 * assume it is non-null.
	 */
	protected X4engine engine = null;

	public iXengineNoEJB() {}

	/** Method required by EJB Specification.
	 */

	public void ejbCreate() {}

	/**
	 * The lifecycle callbacks are empty, so the engine is released only through removeEngine.
	 */
	public void ejbRemove() {}

	public void ejbActivate() {}

	public void ejbPassivate() {}

	public void setSessionContext(SessionContext sessionContext) {}

	@Override
	public boolean initEngine(String userId, String wrkFile, Map<String, Object> processCTXInitParams, Object startDOC, Object initParams) {
		MDC.setInstanceName(Keywords.INSTANCENAME);
		LOGGER.debug("initEngine() is called!!!");

		LOGGER.debug("{}:initEngine({}, {})", MODULE_NAME, userId, wrkFile);

		// A start document that is null or cannot be converted becomes null here, and the engine
		// is still created with it.
		X4Document doc = handleX4Doc(startDOC);
		// May be null when no JNDI name resolves; the engine is then created without a
		// transaction.
		UserTransaction ut = locateUserTransaction();
		engine = X4engineFactory.createProcessInstance(userId, wrkFile, ut, processCTXInitParams, doc, initParams);
		LOGGER.debug("Set debug level.");
		LOGGER.debug("initEngine() end!!!");
		// A failed initialisation is reported as false rather than thrown, and
		// getEngineInitErrorMsg then gives the reason.
		return engine.isInitOk();
	}

	/**
	 * Tries java:comp/UserTransaction, then java:/UserTransaction, then a TransactionManager
	 * wrapped as a UserTransaction, and keeps the first hit, because each check returns its
	 * non-null ut argument unchanged.
	 */
	protected UserTransaction locateUserTransaction() {
		UserTransaction ut = null;
		try {
			InitialContext ctx = new InitialContext();
			ut = checkForUserTransaction(ut, ctx, "java:comp/UserTransaction");
			ut = checkForUserTransaction(ut, ctx, "java:/UserTransaction");
			ut = checkForTransactionManager(ut, ctx, "java:/TransactionManager");
		} catch (NamingException e) {
			LOGGER.debug(e.getMessage(), e);
		}
		return ut;
	}
	
	private UserTransaction checkForUserTransaction(UserTransaction ut, Context ctx, String name) {
		if (ut != null)
			return ut;
		try {
			return (UserTransaction) ctx.lookup(name);
		}
		catch (Exception e) {
			LOGGER.debug("No UserTransaction found at "+name, e);
			return null;
		}
	}

	private UserTransaction checkForTransactionManager(UserTransaction ut, Context ctx, String name) {
		if (ut != null)
			return ut;
		try {
			final TransactionManager tm = (TransactionManager) ctx.lookup(name);
			// Adapter that forwards each UserTransaction call to the same-named TransactionManager
			// method, so the engine sees one interface whichever binding was found.
			return new UserTransaction() {
				
				@Override
				public void setTransactionTimeout(int arg0) throws SystemException {
					tm.setTransactionTimeout(arg0);
				}
				
				@Override
				public void setRollbackOnly() throws IllegalStateException, SystemException {
					tm.setRollbackOnly();
				}
				
				@Override
				public void rollback() throws IllegalStateException, SecurityException, SystemException {
					tm.rollback();
				}
				
				@Override
				public int getStatus() throws SystemException {
					return tm.getStatus();
				}
				
				@Override
				public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
						SecurityException, IllegalStateException, SystemException {
					tm.commit();
				}
				
				@Override
				public void begin() throws NotSupportedException, SystemException {
					tm.begin();
				}
			};
		}
		catch (NamingException e) {
			LOGGER.debug("No TransactionManager found at "+name, e);
			return null;
		}
	}

	/**
	 * A null input is not passed to the factory and maps straight to null.
	 */
	protected X4Document handleX4Doc(Object doc) {
		MDC.setInstanceName(Keywords.INSTANCENAME);

		X4Document result = null;
		try {
			if (doc == null)
				result = null;
			else
				result = X4DocumentFactory.createX4Document(doc, null, null);
		} catch (X4DocumentException ex1) {
			// documents that cannot be converted are treated as absent
			result = null;
		}
		return result;
	}

	@Override
	public String getEngineInitErrorMsg() {
		MDC.setInstanceName(Keywords.INSTANCENAME);
		return engine.getEngineInitError();
	}

	@Override
	public boolean isRunning() {
		return engine.isRunning();
	}

	@Override
	public boolean execute() {
		MDC.setInstanceName(Keywords.INSTANCENAME);
		return engine.execute();
	}

	@Override
	public boolean resumeSavepoint(X4engine engine) {
	    MDC.setInstanceName(Keywords.INSTANCENAME);
	    // The passed engine is wrapped by the standard interceptors, and the wrapped result is
	    // kept for the later delegating calls.
	    this.engine = X4engineFactory.attachAspects(engine);
	    // Works on the unwrapped parameter, giving it and each parent the transaction looked up
	    // now in place of the one it held before.
	    updateUserTransaction(engine);

	    // Resumes from the root engine, so a restored sub-process engine continues through its
	    // top-level parent.
	    return this.engine.getRootEngine().resume();
	}

	@Override
	public boolean resume() {
	    MDC.setInstanceName(Keywords.INSTANCENAME);
        return engine.resume();
    }

	@Override
    public boolean step() {
	    MDC.setInstanceName(Keywords.INSTANCENAME);
        return engine.step();
    }

	@Override
    public boolean stop() {
	    MDC.setInstanceName(Keywords.INSTANCENAME);
        return engine.stop();
    }

	@Override
    public String getEngineStatus() {
	    MDC.setInstanceName(Keywords.INSTANCENAME);
        return engine.getEngineStatus();
    }

	@Override
    public Object getEndResult() {
	    MDC.setInstanceName(Keywords.INSTANCENAME);
        return engine.getEndResult();
    }

	@Override
	public int getEndStatus() {
		   MDC.setInstanceName(Keywords.INSTANCENAME);
	    return engine.getEndStatus();
	}

	private void prepareMdcForDebug() {
		MDC.setInstanceName(Keywords.INSTANCENAME);
    }

	@Override
    public void removeEngine() throws RemoteException {
		// Cleanup runs only for an engine that initialised successfully, but the field is cleared
		// in every case, so later calls need a new initEngine.
		if ((engine != null) && engine.isInitOk()) {
		    prepareMdcForDebug();
			LOGGER.debug("remove() is called!!!");
			engine.cleanUpEngine();
		}
		engine = null;
	}

	protected void updateUserTransaction(X4engine engine) {
		UserTransaction ut = locateUserTransaction();
		// Walks upward through getParentEngine until it reaches null; child engines below the
		// given one are not updated.
		for (X4engine current = engine; current != null; current = current.getParentEngine()) {
			EngineContext ctx = current.getEngineContext();
			ctx.setUserTX(ut);
		}
	}
}
