/*
 * Records a step for the debugger instead of always running it. On a simulated run it clears the
 * result, sets status 0 and registers itself as the debug context's next action without executing
 * anything. Otherwise it runs the normal step through the base class and then registers itself as
 * the executed action. setPorts keeps a local reference to the port table so that getInput can
 * read the results of connected module managers.
 */
package de.lanritro.integration.engine.interceptor.impl;

import de.lanritro.Copyright;
import de.lanritro.integration.engine.X4Module;
import de.lanritro.integration.engine.X4ModuleManager;
import de.lanritro.integration.engine.context.api.EngineContext;
import de.lanritro.integration.engine.debug.impl.DebugCtxUtil;
import de.lanritro.integration.engine.interceptor.api.ExecutionStepInterceptorBase;
import de.lanritro.integration.util.exceptions.iXconException;
import de.lanritro.integration.util.x4documents.X4Document;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records the next step during a simulated run, or executes the step
 * and records it as executed otherwise. Requires a debug context.
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class DebugNextStepRecorderInterceptor  extends ExecutionStepInterceptorBase {

	private static final long serialVersionUID = -7475791197483353269L;

	private static Logger logger = LoggerFactory.getLogger(DebugNextStepRecorderInterceptor.class);
	
	private Hashtable ports;
	
	public DebugNextStepRecorderInterceptor(X4Module module) {
		super(module);
	}
	
	@Override 
	public void execute() throws iXconException {
		
		// Wrapping getEngineContext() in ofNullable means a null engine context also ends in the
		// IllegalStateException below.
		Optional<DebugCtxUtil> debugContext = Optional.ofNullable(getEngineContext()).flatMap(EngineContext::getDebugContext);
		
		if (debugContext.isPresent()) {

			logger.debug("Step simulation: " + debugContext.get().isSimulatedRun());
			
			if (debugContext.get().isSimulatedRun()) {
				
				// Simulation skips super.execute(), so no module work happens; result and status
				// are reset.
				setResult(null);
					
				setStatus(0);
				
				debugContext.get().setNextAction(this);
				
			} else {
				super.execute();
				
				// The executed action is registered only after super.execute() returns; if it
				// throws, nothing is recorded.
				debugContext.get().setExecutedAction(this);
			}
			
		} else {
			throw new IllegalStateException("Debug context must be present in " + DebugNextStepRecorderInterceptor.class.getName());
		}
	}
	
	public void setPorts(Hashtable cachedPorts) 
    { 
    	// The table is stored here and also handed to the base class, so both hold the same table.
    	this.ports = cachedPorts;
    	
    	super.setPorts(cachedPorts);
    }
	
	/**
	 * Port 1's result is preferred; otherwise the first non-null result among positive keys wins,
	 * in the Hashtable's iteration order. Example: {0: a, 1: m1 with null result, 2: m2 with
	 * result r2} gives r2, and key 0 is never read.
	 */
	private X4Document getInput() {
			
		X4Document input = null;
						 
		if (ports!=null) {
				 
			X4ModuleManager out = ((X4ModuleManager) ports.get(new Integer(1)));
			if (out!=null)
				input = out.getResult();

			Iterator keys = ports.keySet().iterator();
			while (keys.hasNext()) {
				Integer key = (Integer)keys.next();
				if (key.intValue() > 0) {
					if (((X4ModuleManager)ports.get(key)).getResult()!=null && input == null) {
						input = ((X4ModuleManager)ports.get(key)).getResult();
					}
				}
			}
		}
		
		return input;
	}
}
