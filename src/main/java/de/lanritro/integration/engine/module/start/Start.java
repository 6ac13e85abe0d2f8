/*
 * Passes the input through as the result. When there is input, the status is copied from
 * ports.get(1); without input it is 0. Element configuration is ignored, while Map configuration
 * is handed to the superclass.
 */
package de.lanritro.integration.engine.module.start;

import de.lanritro.integration.engine.X4ModuleImpl;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.exceptions.iXconException;

import java.util.Map;

import org.dom4j.Element;

@RequiresLicense(violationReaction = Reaction.Execute)
public class Start	extends X4ModuleImpl
{
	private static final long serialVersionUID = 8603218695309341389L;

    /**
     * Returns true without reading the element, so nothing configured this way takes effect.
     */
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
		status=0;
		if(result!=null)
		 status=ports.get(1).getStatus();
	}

	@Override
	public void cleanUp() {
	}
}
