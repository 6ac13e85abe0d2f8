/*
 * Defines a free-text business message that, as an ExecutionContext, also tells which process run
 * and stack position produced it.
 */
package de.lanritro.integration.logging.integrated.bam;

import de.lanritro.Copyright;
import de.lanritro.integration.logging.integrated.tech.ExecutionContext;

/**
 * A business message recorded in a process run.
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public interface BusinessLogMessage extends ExecutionContext {

	String getMessage();
}
