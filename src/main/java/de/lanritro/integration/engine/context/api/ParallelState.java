package de.lanritro.integration.engine.context.api;

import java.util.HashMap;
import java.util.Map;

/**
 * State for parallel executions. 
 *
 */
public class ParallelState {
	
	/**
	 * Singleton instance of this class.
	 */
	public static final ParallelState INSTANCE = new ParallelState();
	
	/**
	 * Each thread lazily gets its own empty HashMap on its first get(); without remove(), a pooled
	 * thread keeps its map for the next task.
	 */
	private ThreadLocal<Map<String, Object>> parallelState = ThreadLocal.withInitial(HashMap::new);
	
	private ParallelState() {
	}
	
	/**
	 * Gets the state map for the current execution thread.
	 * 
	 * @return the state map.
	 */
	public Map<String, Object> get() {
		return parallelState.get();
	}
	
	/**
	 * Removes the state map for the current execution
	 * thread.
	 */
	public void remove() {
		parallelState.remove();
	}
}
