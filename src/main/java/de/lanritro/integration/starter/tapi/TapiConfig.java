/*
 * Groups the providers, events and devices sections of one TAPI configuration root so that the
 * starter and the call observers can reach each part.
 */
package de.lanritro.integration.starter.tapi;

import org.dom4j.Element;

class TapiConfig {
	ProvidersConfig providers;
	EventConfig events;
    DeviceConfig devices;
	
	public ProvidersConfig getProviders() {
		return providers;
	}
	
	public EventConfig getEvents() {
		return events;
	}
	
	public DeviceConfig getDevices() {
		return devices;
	}
	
	/**
	 * Each section is wrapped directly as found, and a missing section fails only later, when its
	 * wrapper is used.
	 */
	TapiConfig(Element root) {
		providers = new ProvidersConfig(root.element("providers"));
		events    = new EventConfig(root.element("events"));
	    devices   = new DeviceConfig(root.element("devices"));
	}
}
