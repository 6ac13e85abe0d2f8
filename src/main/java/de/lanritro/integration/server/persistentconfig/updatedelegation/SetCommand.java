/*
 * Queued update that puts one key/value pair into its type's map, replacing any earlier value for
 * that key.
 */
package de.lanritro.integration.server.persistentconfig.updatedelegation;

import de.lanritro.Copyright;

import java.util.Map;

@Copyright("Copyright by Example Vendor GmbH. All rights reserved.")
public class SetCommand extends Command {
	
	public final String key,value;
	
	public SetCommand(Class<?> type, String key, String value) {
		super(type);
		this.key = key;
		this.value = value;
	}

	@Override
	public void execute(Map<String, String> store) {
		store.put(key, value);
	}
	
	/**
	 * Equal when the class and type match and both the key and the value are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if(super.equals(obj)){
			SetCommand other= getClass().cast(obj);
			return key.equals(other.key) && value.equals(other.value);
		} else{
			return false;
		}
	}

}
