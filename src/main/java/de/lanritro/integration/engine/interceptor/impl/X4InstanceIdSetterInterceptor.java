/*
 * Runs the chain with thread-wide state set from this module's engine context: the context is
 * bound to the thread-local facade, and the repository URL parameters are set for the context's
 * user. The rest of the chain then runs inside a project scope, which try-with-resources closes
 * afterward. The finally block binds the context to the facade again and clears the repository
 * parameters, whether or not execution threw.
 */
package de.lanritro.integration.engine.interceptor.impl;

import de.lanritro.integration.engine.X4Module;
import de.lanritro.integration.engine.context.api.ThreadLocalFacadeForContext;
import de.lanritro.integration.engine.interceptor.api.ExecutionStepInterceptorBase;
import de.lanritro.integration.urlhandlers.xstore.X4RepositoryConnectionParameters;
import de.lanritro.integration.util.exceptions.iXconException;
import de.lanritro.x4.server.project.repository.Projects;

public class X4InstanceIdSetterInterceptor extends ExecutionStepInterceptorBase {

	private static final long serialVersionUID = -1104412445099338703L;

	public X4InstanceIdSetterInterceptor(X4Module module) {
		super(module);
	}

	@Override
	public void execute() throws iXconException {
		ThreadLocalFacadeForContext.init(getEngineContext());
		// Reads the context again; a null engine context fails here with NullPointerException.
		X4RepositoryConnectionParameters.setURLParameters(getEngineContext().getUserId());
		
		try (Projects.ProjectContext scope = Projects.create(getEngineContext())) {
			super.execute();
		}
		finally {
			// Binds this module's context to the thread again after the chain has run, whatever
			// the inner code left in the facade.
			ThreadLocalFacadeForContext.init(getEngineContext());
			X4RepositoryConnectionParameters.clear();
		}		
	}
}
