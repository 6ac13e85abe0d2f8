/*
 * Base decorator for a chain of modules: it holds the next chain member and passes each X4Module
 * call on to it, so a subclass overrides one method, does its own work and calls super to go on
 * down the chain. With no next member, each method that checks for null falls back to a default:
 * -1 for status and action id, null for result and engine context, a new empty Hashtable for
 * dynamic parameters, true for setParameters and for activation and passivation, and nothing for
 * void calls. The last four methods have no null check and throw NullPointerException when no next
 * member is set.
 */
package de.lanritro.integration.engine.interceptor.api;

import de.lanritro.integration.engine.X4Module;
import de.lanritro.integration.engine.X4ModuleManager;
import de.lanritro.integration.engine.context.api.EngineContext;
import de.lanritro.integration.util.exceptions.iXconException;
import de.lanritro.integration.util.x4documents.X4Document;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;

public class ExecutionStepInterceptorBase implements ExecutionStepInterceptor, Serializable {
	private static final long serialVersionUID = 5953275518490067945L;

	/**
	 * Despite its name, this is the next member inward, toward the wrapped module;
	 * getNextChainMember and getDecoratedX4Module both return it.
	 */
	private final X4Module prevInterceptor;

	public ExecutionStepInterceptorBase(X4Module interceptor) {
		this.prevInterceptor = interceptor;
	}

	@Override
	public boolean setParameters(Map params) {
		if (prevInterceptor != null) {
			prevInterceptor.setParameters(params);
		}
		// Returns true whatever the next member's setParameters returned, so a false from further
		// in is not passed back.
		return true;
	}

	@Override
	public void cleanUp() {
		if (prevInterceptor != null) {
			prevInterceptor.cleanUp();
		}
	}

	@Override
	public int getStatus() {
		if (prevInterceptor != null) {
			return prevInterceptor.getStatus();
		}
		return -1;
	}

	@Override
	public X4Document getResult() {
		if (prevInterceptor != null) {
			return prevInterceptor.getResult();
		}
		return null;
	}

	@Override
	public int getActionId() {
		if (prevInterceptor != null) {
			return prevInterceptor.getActionId();
		}
		return -1;
	}

	public X4Module getNextChainMember() {
		return prevInterceptor;
	}

	@Override
	public EngineContext getEngineContext() {
		if (prevInterceptor != null) {
			return prevInterceptor.getEngineContext();
		}
		return null;
	}

	@Override
	public void setPorts(Map<Integer, X4ModuleManager> cachedPorts) {
		if (prevInterceptor != null) {
			prevInterceptor.setPorts(cachedPorts);
		}
	}

	@Override
	public void execute()
			throws iXconException {
		if (prevInterceptor != null) {
			prevInterceptor.execute();
		}
	}

	@Override
	public Hashtable<String, String> getDynParameters() {
		if (prevInterceptor != null) {
			return prevInterceptor.getDynParameters();
		}
		// A new table on each call, so entries a caller adds are not kept anywhere.
		return new Hashtable<String,String>();
	}

	@Override
	public void setResult(X4Document res) {
		if (prevInterceptor != null) {
			prevInterceptor.setResult(res);
		}
	}

	@Override
	public void setStatus(int status) {
		if (prevInterceptor != null) {
			prevInterceptor.setStatus(status);
		}
	}

	@Override
	public void clearStatus() {
		if (prevInterceptor != null) {
			prevInterceptor.clearStatus();
		}
	}

	@Override
	public void setSkippedStatus() {
		if (prevInterceptor != null) {
			prevInterceptor.setSkippedStatus();
		}
	}

	@Override
	public boolean _activateModule() {
		if (prevInterceptor != null) {
			return prevInterceptor._activateModule();
		}
		return true;
	}

	@Override
	public boolean _passivateModule() {
		if (prevInterceptor != null) {
			return prevInterceptor._passivateModule();
		}
		return true;
	}

	@Override
	public X4Module getDecoratedX4Module() {
		return this.prevInterceptor;
	}

   @Override
   public String getModuleName() {
      // Unlike the methods above, these four dereference the next member directly.
      return prevInterceptor.getModuleName();
   }

   @Override
   public String getLabel() {
      return prevInterceptor.getLabel();
   }

   @Override
   public String replacePlaceholders(String tobereplaced) {
      return prevInterceptor.replacePlaceholders(tobereplaced);
   }

   @Override
   public String getStackPath() {
      return prevInterceptor.getStackPath();
   }
}
