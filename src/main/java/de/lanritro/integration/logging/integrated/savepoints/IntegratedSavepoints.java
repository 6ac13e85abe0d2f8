package de.lanritro.integration.logging.integrated.savepoints;

import de.lanritro.Copyright;

import java.util.List;

/**
 * A place savepoints are stored in. The engine stores into the context's storage when a
 * savepoint is forced (EngineContext.setForceSavepointAtNextTransition), otherwise through Log
 * into the server's FileSavepoints.
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public interface IntegratedSavepoints {

	/**
	 * Stores the savepoint under a new id.
	 *
	 * @return the new id, null when storing failed
	 */
	SavepointId store(Savepoint savepoint);

	/** @return the savepoint with its data, null when there is none with this id */
	Savepoint retrieve(SavepointId id);

	/** @return the savepoint without its data, null when there is none with this id */
	SavepointInfo retrieveInfo(SavepointId id);

	/** All stored savepoints, without their data. */
	List<SavepointInfo> listAll();

	/** Removes the savepoint; an unknown id is ignored. */
	void remove(SavepointId id);
}
