/*
 * A state store that hands every update to the shared filesystem-backed receiver, so all instances
 * persist through the same files.
 */
package de.lanritro.integration.server.persistentconfig.filesystem;

import de.lanritro.Copyright;
import de.lanritro.integration.server.persistentconfig.updatedelegation.DelegatingStore;

@Copyright("Copyright by Example Vendor GmbH. All rights reserved.")
public class Store extends DelegatingStore {

	public Store() {
		super(FsMasterStore.INSTANCE);
	}

}
