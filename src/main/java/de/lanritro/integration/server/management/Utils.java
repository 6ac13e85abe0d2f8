/*
 * Reverse lookup over a Hashtable that scans the entries linearly and returns the first key whose
 * value equals the given one.
 */
package de.lanritro.integration.server.management;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class Utils {
	
	@SuppressWarnings("unchecked")
	static public Object getKeyForValue(Hashtable ht, Object paramValue){
		Iterator iterator = ht.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry mapEntry = (Map.Entry)iterator.next();
			Object value = mapEntry.getValue();
			// A null value never matches, so a null paramValue always yields null, as does no
			// match.
			if (value != null && paramValue != null ) {
				if(value.equals(paramValue)) {
					return mapEntry.getKey();
				}
			}
		}
		return null;
	}

	
}
