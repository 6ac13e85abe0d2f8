/*
 * Management interface exposing the extension flag, the current counter value and a way to
 * unregister.
 */
package de.lanritro.integration.server.utils;

import de.lanritro.Copyright;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public interface ProcessIdGeneratorMBean
{
	public boolean getExtensionActive();

	public void setExtensionActive(boolean extensionActive);

	public long getCurrentCounterValue();

	public void unregister();

}
