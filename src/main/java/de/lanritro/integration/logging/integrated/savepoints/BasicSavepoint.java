/*
 * Holds a savepoint's fields as a value that can itself be Java-serialized, which is how
 * FileSavepoints writes the info part of each file. The second constructor copies everything
 * except id and data from another SavepointInfo, so a storage can bind a savepoint to the id it
 * assigned.
 */
package de.lanritro.integration.logging.integrated.savepoints;

import de.lanritro.Copyright;
import de.lanritro.integration.logging.integrated.tech.AdapterBasicInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class BasicSavepoint implements Savepoint, Serializable {

	private static final long serialVersionUID = 6311905870290758447L;

	private final SavepointId id;
	private final AdapterBasicInfo nextAction;
	private final long timestamp;
	private final byte[] data;
	private final HashMap<String, String> properties;

	/**
	 * @param id null for a savepoint not yet stored
	 * @param nextAction the action the process resumes with
	 * @param timestamp creation time in epoch milliseconds
	 * @param data the Java-serialized engine
	 * @param properties further values kept with the savepoint
	 */
	public BasicSavepoint(SavepointId id, AdapterBasicInfo nextAction, long timestamp, byte[] data, Map<String, String> properties) {
		this.id = id;
		this.nextAction = nextAction;
		this.timestamp = timestamp;
		this.data = data;
		// Copying into a HashMap keeps the field Serializable whatever kind of map the caller
		// passed; a null map throws NullPointerException here.
		this.properties = new HashMap<>(properties);
	}

	/** The same savepoint under another id (and with other data). */
	public BasicSavepoint(SavepointId id, SavepointInfo info, byte[] data) {
		this(id, info.getNextAction(), info.getTimestamp(), data, info.getProperties());
	}

	@Override
	public SavepointId getId() {
		return id;
	}

	@Override
	public AdapterBasicInfo getNextAction() {
		return nextAction;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public Map<String, String> getProperties() {
		return properties;
	}

	@Override
	public InputStream getData() {
		// Each call gets a fresh stream positioned at the start of the array, so the data can be
		// read more than once.
		return new ByteArrayInputStream(data);
	}
}
