/*
 * Connects to every configured JTAPI provider and attaches a call observer to each selected
 * address. The whole setup runs once inside the constructor. For each provider it waits for the
 * provider to be in service and chooses the configured devices, or all of the provider's addresses
 * when none are configured. Each observer shares the one TapiConfig.
 */
package de.lanritro.integration.starter.tapi;

import java.util.ArrayList;
import java.util.List;

import javax.telephony.Address;
import javax.telephony.JtapiPeer;
import javax.telephony.JtapiPeerFactory;
import javax.telephony.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TapiStarter {

	private final static Logger LOGGER = LoggerFactory
			.getLogger(TapiStarter.class);

	public TapiStarter(TapiConfig tapiConfig) throws Exception {
		
		// get jtapi peer
		JtapiPeer peer = JtapiPeerFactory.getJtapiPeer(null);
		
		// get list of configured providers
		List<ProviderConfig> providerList = tapiConfig.getProviders().getProviders();
		
		// loop thru provider list and add listeners
		for (ProviderConfig providerConfig: providerList) {
			
			// get provider
			Provider provider = peer.getProvider (providerConfig.toString());
			
			//
			// activate observers for provider
			// 
			if (provider != null) {
				// wait until provider has reached IN_SERVICE state
				while (provider.getState() != Provider.IN_SERVICE) {
					// A provider that shuts down while waiting makes the constructor throw, which
					// also skips every provider after it in the list.
					if (provider.getState() == Provider.SHUTDOWN) {
						throw new IllegalStateException("Provider " + providerConfig
								+ " has shut down before reaching IN_SERVICE state");
					}
					// Polls every 500 ms with no upper limit, so a provider that never reaches
					// IN_SERVICE or SHUTDOWN blocks startup.
					Thread.sleep(500);
				}

				Address[] deviceAddresses;
				
				// Device names come from DeviceConfig and include the devices that belong to no
				// provider.
				List<String> deviceList;
				// get devices for this provider
				if (!(deviceList = tapiConfig.getDevices().getDevices(providerConfig.getId())).isEmpty()) {
					ArrayList<Address> devAdrs = new ArrayList<Address>();
					for (String dev : deviceList) {
						// Each configured name is resolved through the provider, in the order
						// listed in the configuration.
						devAdrs.add(provider.getAddress(dev));
					}
					deviceAddresses = devAdrs.toArray(new Address[devAdrs.size()]);
				} else {
					// if no specific device has been specified 
					// - listen to all devices of provider
					deviceAddresses = provider.getAddresses();
				}
				
				// activate observers
				for (Address adr : deviceAddresses) {
					// Each observer gets its own address name as device, which its plain ConnEv
					// branch uses to tell the remote party apart from the local one.
					MyCallObserver obs = new MyCallObserver(adr.getName(), tapiConfig);
					adr.addCallObserver(obs);
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Added call observer to "
								+ adr.getName());
					}
				}
			}
		}

	}
}
