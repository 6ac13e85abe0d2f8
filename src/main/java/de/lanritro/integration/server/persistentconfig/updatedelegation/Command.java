/*
 * Base for queued updates: each one names the state type it belongs to and applies its change to
 * that type's key/value map when executed.
 */
package de.lanritro.integration.server.persistentconfig.updatedelegation;

import de.lanritro.Copyright;

import java.util.Map;

@Copyright("Copyright by Example Vendor GmbH. All rights reserved.")
public abstract class Command {
	
	/** the type of key used within the StateStore */
	private final Class<?> affectedType;
	
	public Command(Class<?> type) {
		affectedType = type;
	}
	
	public Class<?> affectedType(){
		return affectedType;
	}
	
	public abstract void execute(Map<String, String> store) ;


	/**
	 * Two commands are equal only if they have the exact same class and the identical type object;
	 * subclasses then also compare their payload.
	 */
	@Override
	public boolean equals(Object other) {
		if(other==null) return false;
		if(other==this) return true;
		if(getClass()!= other.getClass()) return false;
		Command otherCommand = getClass().cast(other);
		if(affectedType!=otherCommand.affectedType) return false;
		return true;
	}	

}
