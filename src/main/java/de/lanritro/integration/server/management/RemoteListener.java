/*
 * Deprecated RMI callback that receives one event object per remote call.
 */
package de.lanritro.integration.server.management;

import java.rmi.Remote;
import java.rmi.RemoteException;

@Deprecated
public interface RemoteListener extends Remote
{
  public void remoteEvent(Object eventName) throws RemoteException;
}
