/*
 * Marks a chain as stateful so that it implements X4StatefullModule. Its activateModule and
 * passivateModule call the underscore variants on the decorated chain, which each layer passes on
 * down to the module itself.
 */
package de.lanritro.integration.engine.interceptor.impl;

import de.lanritro.integration.engine.X4Module;
import de.lanritro.integration.engine.X4StatefullModule;
import de.lanritro.integration.engine.interceptor.api.ExecutionStepInterceptorBase;

public class StatefullMarkerInterceptor extends ExecutionStepInterceptorBase
		implements X4StatefullModule {

	private static final long serialVersionUID = 8732022236083900753L;

	public StatefullMarkerInterceptor(X4Module interceptor) {
		super(interceptor);
	}

	@Override
	public boolean activateModule() {
		return getDecoratedX4Module()._activateModule();
	}

	@Override
	public boolean passivateModule() {
		return getDecoratedX4Module()._passivateModule();
	}
}
