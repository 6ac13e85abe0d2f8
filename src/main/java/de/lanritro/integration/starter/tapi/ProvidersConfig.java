/*
 * Reads the providers section of the TAPI configuration and wraps each provider element.
 * TapiStarter then walks the list one provider at a time.
 */
package de.lanritro.integration.starter.tapi;

import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * handling of providers section in config
 * 
 * Only function returns a List of all providers in config
 * 
 */
class ProvidersConfig  {
	Element providers;
	
	ProvidersConfig(Element providers) {
		this.providers = providers;
	}
	
	/**
	 * 
	 * @return a list of ProviderConfig describing the specification of all
	 *         configured providers
	 */
	List<ProviderConfig> getProviders() {
		ArrayList<ProviderConfig> list = new ArrayList<ProviderConfig>();
		// Yields one ProviderConfig per provider child, in document order. The list is empty when
		// there are none.
		for (Element prov : DOM4jUtils.elements(providers, "provider")) {
			list.add(new ProviderConfig(prov));

		}
		return list;
	}
}
