/*
 * Module with no logic of its own: the constructor registers the jms package's AdapterImpl as the
 * adapter class the inherited AdapterConnector works with.
 */
package de.lanritro.integration.adapter;

import de.lanritro.integration.adapter.jms.AdapterImpl;
import de.lanritro.integration.adapter.util.common.AdapterConnector;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;

@RequiresLicense(violationReaction = Reaction.Log)
public class XrouteJMSqueue extends AdapterConnector {

    private static final long serialVersionUID = -4260927601216264973L;

    public XrouteJMSqueue() {
        super.setAdapterClass(AdapterImpl.class);
    }
}
