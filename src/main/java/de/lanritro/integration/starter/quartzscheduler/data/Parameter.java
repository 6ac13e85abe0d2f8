/*
 * Immutable key-value pair whose identity is its key alone; the value plays no part in equals or
 * hashCode.
 */
package de.lanritro.integration.starter.quartzscheduler.data;

import de.lanritro.Copyright;

import java.util.Objects;

/**
 * A parameter handed to the process of an entry. Two parameters are equal when their keys are, so
 * in a set an execution parameter replaces the job parameter of the same key.
 */
@Copyright("Copyright by Example Vendor. All rights reserved.")
public class Parameter {

	public final String key;

	public final String value;

	public Parameter(String key, String value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public int hashCode() {
		// Objects.hashCode gives 0 for a null key and equals treats two null keys as equal, so a
		// set holds at most one null-keyed parameter.
		return Objects.hashCode(key);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Parameter && Objects.equals(key, ((Parameter) obj).key);
	}
}
