/*
 * Zero-length constants that can be shared freely, as an empty array has no elements to change.
 */
package de.lanritro.integration.util;

/**
 * Shared empty arrays.
 */
public class EmptyArrays {

	public static final String[] STRING_ARRAY = new String[0];

	public static final byte[] BYTE_ARRAY = new byte[0];

	private EmptyArrays() {
	}
}
