/*
 * Wraps a string key that is trimmed and lowercased once at construction, so equals and hashCode
 * treat keys differing only in case or surrounding whitespace as the same map key.
 */
package de.lanritro.integration.adapter.core;

/**
 * Helper Class for lowercase/trimmed Keys
 *
 */
public class Key {
	private String s;
	
	protected Key(){}
	
	public Key(String s) {
		if (s == null)
			throw new NullPointerException("key is null.");
		
		this.s = s.trim().toLowerCase();
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Key)
			return this.s.equalsIgnoreCase(((Key) o).s);
		
		return false;
	}
	
	@Override
	public int hashCode() {
		return s.hashCode();
	}
	
	@Override
	public String toString() {
		return this.s;
	}
	
	public String getStringifiedKey() {
		return this.toString();
	}
}
