/*
 * Wraps one provider element and reads its name, id, user and password attributes with whitespace
 * trimmed. toString joins them into the provider string that TapiStarter passes to the JTAPI peer.
 */
package de.lanritro.integration.starter.tapi;

import org.dom4j.Element;

/**
 * handling one provider configured 
 * 
 * This provides just a collection of functions to return the value of specified 
 * attributes
 * 
 */
class ProviderConfig {
	Element provider;
	
	ProviderConfig(Element provider) {
		this.provider = provider;
	}
	
	/**
	 * Each getter needs its attribute to be present. A missing attribute makes attributeValue
	 * return null, and trim then throws NullPointerException.
	 */
	String getName() {
		return provider.attributeValue("name").trim();
	}
	
	String getId() {
		return provider.attributeValue("id").trim();
	}
	
	String getUser() {
		return provider.attributeValue("user").trim();
		
	}
	
	String getPassword() {
		return provider.attributeValue("password").trim();
	}

	/**
	 * 
	 * @return returns the /Name/;login=/UserName/;passwd=/UserPass/
	 *         part of provider specification according to JTAPI.
	 */
	@Override
	public String toString() {
		// For example name "prov", user "u" and password "p" give "prov;login=u;passwd=p".
		return getName() + ";login=" + getUser() + ";passwd=" + getPassword();
	}
}
