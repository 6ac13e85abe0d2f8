/*
 * Exposes the devices section of the TAPI configuration and answers which device names apply to
 * one provider. The starter uses these names to decide which provider addresses get call
 * observers.
 */
package de.lanritro.integration.starter.tapi;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.dom4j.Element;

/**
 * Handling requests to device configuration Currently there's only one function
 * that returns the name of the devices specified for given provider id.
 * 
 */
class DeviceConfig {
	Element devices;

	DeviceConfig(Element devices) {
		this.devices = devices;
	}

	/**
	 * 
	 * @param id
	 *            the id of the provider
	 * @return the list of names of the devices for given provider, returns all
	 *         devices that have no provider reference
	 */
	List<String> getDevices(String id) {
		ArrayList<String> list = new ArrayList<String>();

		// The XPath keeps device children that either reference this provider through
		// providerRef/@id or carry no providerRef at all. For example, id "p1" yields the devices
		// bound to p1 plus every unbound device.
		List<Element> devs = devices.selectNodes("device[ providerRef/@id = '"
				+ id + "'  or count(providerRef) = 0]").stream()
				.map(Element.class::cast).collect(Collectors.toList());
		for (Element dev : devs) {
			// Devices without a name attribute, or with an empty one, are skipped and never reach
			// the result.
			if (dev != null && dev.attributeValue("name") != null
					&& dev.attributeValue("name").length() > 0) {
				list.add(dev.attributeValue("name"));
			}
		}
		return list;
	}
}
