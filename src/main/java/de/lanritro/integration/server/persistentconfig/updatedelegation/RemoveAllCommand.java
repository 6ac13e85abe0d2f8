/*
 * Queued update that removes a fixed set of keys from its type's map; keys the map does not
 * contain are ignored.
 */
package de.lanritro.integration.server.persistentconfig.updatedelegation;

import de.lanritro.Copyright;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@Copyright("Copyright by Example Vendor GmbH. All rights reserved.")
public class RemoveAllCommand extends Command {
	
	public final Set<String> keys;

	public RemoveAllCommand(Class<?> type, Set<String> keys) {
		super(type);
		// Takes an unmodifiable copy, so later changes to the caller's set do not alter what is
		// replayed.
		this.keys=Collections.unmodifiableSet(new HashSet<>(keys));
	}

	@Override
	public void execute(Map<String, String> store) {
		for (String key : keys) {
			store.remove(key);
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Equal when the class and type match and the key sets are equal, regardless of order.
		if(super.equals(obj)){
			RemoveAllCommand other= getClass().cast(obj);
			return keys.equals(other.keys);
		} else{
			return false;
		}
	}
	

}
