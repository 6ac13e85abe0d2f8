package de.lanritro.integration.logging.integrated.savepoints;

import de.lanritro.Copyright;

import java.io.InputStream;

/**
 * A savepoint with its data: the Java-serialized engine of the process, which resume reads back.
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public interface Savepoint extends SavepointInfo {

	/** A new stream over the serialized engine on each call. */
	InputStream getData();
}
