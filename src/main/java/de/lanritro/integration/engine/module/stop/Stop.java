/*
 * Passes the input through unchanged and takes its status from ports.get(1). Element configuration
 * is accepted without being read, and Map configuration goes to the superclass.
 */
package de.lanritro.integration.engine.module.stop;

import de.lanritro.integration.engine.X4ModuleImpl;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.exceptions.iXconException;

import java.util.Map;

import org.dom4j.Element;

/**
 * 
 * Stoperklasse, die einen Z-Strang oder Teilstrang (<=> Subflow) logisch beenden laesst.
 *  
 */
@RequiresLicense(violationReaction = Reaction.Execute)
public class Stop extends X4ModuleImpl 
{
	private static final long serialVersionUID = -2868654907219523137L;


    public boolean setParameters(Element params)
    {
        return true;
    }
    @Override
    @SuppressWarnings("rawtypes")
	public boolean setParameters(Map params)
    {
    	return super.setParameters(params);
    }

	@Override
	public void executeAction() throws iXconException 
	{
		result=input;
		// Unlike Start, the status is read from ports.get(1) even when the input is null. The port
		// lookup therefore runs on every call.
		status=ports.get(1).getStatus();
	}

	@Override
	public void cleanUp() 
	{
	}
}
