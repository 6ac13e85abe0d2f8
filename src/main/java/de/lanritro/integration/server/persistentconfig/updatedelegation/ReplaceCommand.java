/*
 * Queued update that replaces its type's whole map with a fixed set of entries, dropping the keys
 * not in it; e.g. {a=1, b=2} replaced by {b=3} leaves {b=3}.
 */
package de.lanritro.integration.server.persistentconfig.updatedelegation;

import de.lanritro.Copyright;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@Copyright("Copyright by Example Vendor GmbH. All rights reserved.")
public class ReplaceCommand extends Command {
	
	public final Map<String, String> values;
	
	public ReplaceCommand(Class<?> type, Map<String, String> values) {
		super(type);
		// Takes an unmodifiable copy, so the replayed entries stay as they were when the command
		// was created.
		this.values = Collections.unmodifiableMap(new HashMap<>(values));
	}

	@Override
	public void execute(Map<String, String> store) {
		store.clear();
		store.putAll(values);
	}

	@Override
	public boolean equals(Object obj) {
		if(super.equals(obj)){
			ReplaceCommand other= getClass().cast(obj);
			return values.equals(other.values);
		} else{
			return false;
		}
	}

}
