/*
 * Reads the instance name from the configuration once, when the class is first initialised. A
 * changed value takes effect only in a new JVM.
 */
package de.lanritro.integration.server;

import de.lanritro.Copyright;
import de.lanritro.integration.util.config.X4ConfigFactory;

/**
 * Names fixed for the life of the server.
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public final class Keywords {
	/**
	 * The name of this server instance (x4.instanceName in X4config.xml); part of the JMX names
	 * and of the log context.
	 */
	public static final String INSTANCENAME = X4ConfigFactory.get().getValue("x4.instanceName");

	private Keywords() {
	}
}
