/*
 * Keeps a one-call flag per instance; placed behind RemoveEmptyPackagesHandler, it drops the first
 * non-empty package of a connection.
 */
package de.lanritro.integration.starter.nagios;

import java.util.List;

/**
 * Drops the first list sent by the packager and passes on all following ones.
 */
public class RemoveFirstPackageHandler implements PackageHandler {
	
	private PackageHandler handler;
	
	public RemoveFirstPackageHandler(PackageHandler handler) {
		this.handler = handler;
	}

	/**
	 * The flag is never reset, so each connection needs a new instance.
	 */
	boolean keep = false;
	
	@Override
	public void handle(List<NameValue> list) {
		if (keep) {
			handler.handle(list);
		} else {
			keep = true;
		}
	}

}
