/*
 * Wraps a non-null string as a savepoint id with value equality, so an id read back from a file or
 * typed into the MBean compares equal to the stored one. Random ids are UUID strings, which the
 * file name check of FileSavepoints accepts.
 */
package de.lanritro.integration.logging.integrated.savepoints;

import de.lanritro.Copyright;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

/**
 * The id of a stored savepoint, as given to and shown by the SavepointManagement MBean.
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class SavepointId implements Serializable {

	private static final long serialVersionUID = -2105707733233891405L;

	private final String id;

	public SavepointId(String id) {
		// A null id is rejected at once with a NullPointerException whose message is "id".
		this.id = Objects.requireNonNull(id, "id");
	}

	/** A new random id, as a storage hands out on store. */
	public static SavepointId random() {
		return new SavepointId(UUID.randomUUID().toString());
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SavepointId && id.equals(((SavepointId) obj).id);
	}

	@Override
	public String toString() {
		return id;
	}
}
