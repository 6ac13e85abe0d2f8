package de.lanritro.integration.engine.interceptor.api;

import de.lanritro.integration.engine.X4Module;

/** 
 * A Interceptor is X4Module - but in the terms of a decorator</br> 
 *  
 */
public interface ExecutionStepInterceptor extends X4Module{	
	/**
	 * Returns the wrapped module, one step inward, which may itself be another interceptor.
	 */
	public X4Module getDecoratedX4Module();
}
