/*
 * Copies the input to the result unchanged and passes the incoming status through, except that a
 * status of -999 becomes 0. Any incoming dynamic parameters are copied into a fresh table and
 * logged at debug level.
 */
package de.lanritro.integration.engine.module;

import de.lanritro.integration.engine.X4ModuleImpl;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;

import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresLicense(violationReaction = Reaction.Execute)
public class DummyModule extends X4ModuleImpl
{
	private static final long serialVersionUID = -6152169474970450207L;
	private static Logger logger = LoggerFactory.getLogger(DummyModule.class);

	@Override
	public void cleanUp()
	{
		
	}

	@Override
	public void executeAction() 
		throws Exception
	{
		result = input;
		status = (statusInput == -999) ? 0 : statusInput;
		logger.debug("Executed dummy action");
		if (inputDynParams != null)
		{
			// A new Hashtable is built rather than reusing inputDynParams. Hashtable rejects null
			// keys and values, so putAll throws NullPointerException if the incoming map holds
			// one.
			dynParams = new Hashtable<>();
			dynParams.putAll(inputDynParams);
			logger.debug("Dynamic parameters: " + inputDynParams);
		}
	}

}
