/*
 * Queued update that empties its type's whole map, as sent when all keys of a type are removed.
 */
package de.lanritro.integration.server.persistentconfig.updatedelegation;

import de.lanritro.Copyright;

import java.util.Map;

@Copyright("Copyright by Example Vendor GmbH. All rights reserved.")
public class ClearCommand extends Command {

	public ClearCommand(Class<?> type) {
		super(type);
	}
	
	@Override
	public void execute(Map<String, String> store) {
		store.clear();
	}

	
}
