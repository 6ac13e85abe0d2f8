/*
 * Guards the chain so that later handlers, such as the first-pair lookup in ListToXmlHandler,
 * never see an empty package.
 */
package de.lanritro.integration.starter.nagios;

import java.util.List;

/**
 * Removes null or empty lists, so that only packages with content are
 * passed on to the next handler.
 */
public class RemoveEmptyPackagesHandler implements PackageHandler {
	
	private PackageHandler handler;
	
	public RemoveEmptyPackagesHandler(PackageHandler handler) {
		this.handler = handler;
	}

	@Override
	public void handle(List<NameValue> list) {
		if (list != null && !list.isEmpty()) {
			handler.handle(list);
		}
	}

}
