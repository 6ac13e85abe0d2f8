/*
 * Wraps an engine so the debugger can track a sub-process it steps into. When a debug context is
 * present, execute() reports the sub-process start to it. step() reports the sub-process end each
 * time the wrapped step returns false. Without a debug context, both methods only return their
 * results.
 */
package de.lanritro.integration.engine.engineinterceptor.impl;

import de.lanritro.Copyright;
import de.lanritro.integration.engine.X4engine;
import de.lanritro.integration.engine.engineinterceptor.api.InterceptorBuilder;

@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class StepIntoInterceptorBuilder implements InterceptorBuilder {
	
	@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
	public static class StepIntoInterceptor extends InterceptorWrapper {
		 
	    private static final long serialVersionUID = 1335122847759989325L;

	    public StepIntoInterceptor(X4engine engine) {
	        super(engine);
	    }


	    
	    @Override
	    public boolean execute() {
	      
	    	// The start notice is only sent when a debug context exists; execute() returns true
	    	// either way.
	    	getEngineContext().getDebugContext().ifPresent(e->e.notifySubProcessStartListeners(this));
	    	
	        return true;
	    }

	    @Override
		public int getEndStatus() {
			return 1;
		}
	    
	    @Override
	    public boolean step() {
	    	boolean flag = super.step();
	    	// False from the wrapped step is passed back unchanged after the end notice, so the
	    	// caller sees the same result as without the wrapper.
	    	if (!flag) {
	    		getEngineContext().getDebugContext().ifPresent(e->e.notifySubProcessEndListeners(this));
	    	}
	        
	        return flag;
	    }
	}
	
	@Override
	public X4engine attachInterceptor(X4engine engine) {
		// Each call builds a new wrapper around the given engine.
		return new StepIntoInterceptor(engine);
	}

}
