/*
 * Keeps a list of remote listeners and forwards events to them over RMI, as a remote object
 * exported by either of two static binding helpers. Listeners register and deregister through the
 * remote interface. notifyListeners only runs when the caller passes one fixed connection string,
 * and any listener whose callback throws a RemoteException is dropped from the list.
 */
package de.lanritro.integration.server.management;

import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.server.iXservClient;

import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteNotification extends UnicastRemoteObject implements RemoteMngmt{
	private static final long serialVersionUID = -5137536162945818463L;

	private static final Logger LOGGER = LoggerFactory.getLogger(RemoteNotification.class);

	private final List<RemoteListener> listeners;
	
	public RemoteNotification()	throws RemoteException {
		// The list is synchronized because RMI can dispatch add, remove and notify calls on
		// different threads at the same time.
		listeners = Collections.synchronizedList(new ArrayList<RemoteListener>());
		
	}

	@Override
	public void addListener(RemoteListener listener) throws RemoteException {
		listeners.add(listener);
	}

	@Override
	public void removeListener(RemoteListener listener) throws RemoteException {
		listeners.remove(listener);
	}

	@Override
	public void notifyListeners(String connection, Object param) throws RemoteException {
		
		// Any other connection value is rejected before a listener is called; a null connection
		// fails with NullPointerException.
		if(!connection.equals(".1.3.6.1.4.1.12945.1.3.4")){
			throw new RemoteException("Calling notifyListeners not allowed in this context!");
		}
		
		// Iterates over a snapshot, so removing a failed listener inside the loop does not disturb
		// the iteration or clash with concurrent add and remove calls.
		for (RemoteListener l : new ArrayList<RemoteListener>(listeners)) {
			try{
				l.remoteEvent(param);
			}catch(RemoteException ee){
				// A listener failing with RemoteException is removed without retry; other
				// exception types are not caught and end the loop.
				listeners.remove(l);
			}
		}

	}

	public static boolean bindMe(String host, int port) {
		// For example, host "localhost" and port 1099 give "//localhost:1099/RemoteNotification";
		// rebind replaces any existing binding under that name.
		String name = "//" + host + ":" + port + "/RemoteNotification";
		try {

			RemoteNotification remoteNotification = new RemoteNotification();
			
			Naming.rebind(name, remoteNotification);

			LOGGER.debug("X4 Server RMI Events ON.");

			return true;
		} catch (Exception e1) {
			LogHelper.generalError(e1);
			return false;
		}
	}
	
	public static boolean bindContext() {		
		try {			
			RemoteNotification remoteNotification = new RemoteNotification();
			
			// Same as bindMe, but binds through iXservClient under the plain name instead of an
			// RMI URL; any failure is logged and reported as false.
			iXservClient.rebind("RemoteNotification", remoteNotification);
			
			LOGGER.debug("X4 Server RMI Events ON.");
			
			return true;
		} catch (Exception e) {
			LogHelper.generalError(e);
			return false;
		}
	}
}
