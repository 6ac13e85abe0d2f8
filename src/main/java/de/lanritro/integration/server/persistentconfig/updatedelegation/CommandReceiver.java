/*
 * Base for the side that receives delegated updates: a subclass sets itself up from parameters,
 * supplies each type's initial state, and consumes the commands that receive adds to the shared
 * thread-safe queue.
 */
package de.lanritro.integration.server.persistentconfig.updatedelegation;

import de.lanritro.Copyright;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

@Copyright("Copyright by Example Vendor GmbH. All rights reserved.")
public abstract class CommandReceiver {

	
	protected Queue<Command> commandQueue= new ConcurrentLinkedQueue<>();
	
	public abstract void init(List<String> parameters);

	public abstract Map<String, String> firstLoad(Class<?> type);
	
	public void receive(Command command){
		boolean added = false;
		while(!added){
			added = commandQueue.offer(command);
		}
	}
	
}
