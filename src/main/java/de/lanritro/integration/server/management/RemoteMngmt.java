/*
 * RMI interface for registering and removing RemoteListener callbacks and notifying them of a
 * named event with a value.
 */
package de.lanritro.integration.server.management;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RemoteMngmt extends Remote
{
  public void addListener( RemoteListener remListener ) throws RemoteException;

  public void removeListener( RemoteListener remListener ) throws RemoteException;

  public void notifyListeners(final String eventName, final Object eventValue) throws RemoteException;
}
