package de.lanritro.integration.server.services.sms;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Sends SMS through a mobile on a serial port.
 */
public interface i_iXsms extends Remote {
	/**
	 * Sends message_text to message_to through the mobile on port at baud and returns the mode
	 * the mobile was used in, or the mode that stopped it.
	 */
	int sendWholeMessage(String port, int baud, String message_to, String message_text) throws RemoteException;
}
