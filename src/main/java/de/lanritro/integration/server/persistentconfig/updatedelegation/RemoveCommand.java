/*
 * Queued update that removes one key from its type's map and does nothing if that key is absent.
 */
package de.lanritro.integration.server.persistentconfig.updatedelegation;

import de.lanritro.Copyright;

import java.util.Map;

@Copyright("Copyright by Example Vendor GmbH. All rights reserved.")
public class RemoveCommand extends Command {

	public final String key;

	public RemoveCommand(Class<?> type, String key) {
		super(type);
		this.key = key;
	}

	@Override
	public void execute(Map<String, String> store) {
		store.remove(key);
	}
	
	@Override
	public boolean equals(Object obj) {
		// Equal when the class and type match and the keys are equal.
		if(super.equals(obj)){
			RemoveCommand other= getClass().cast(obj);
			return key.equals(other.key);
		} else{
			return false;
		}
	}

}
