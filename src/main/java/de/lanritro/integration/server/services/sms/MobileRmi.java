package de.lanritro.integration.server.services.sms;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Remote messenger implementation.
 */
public class MobileRmi extends UnicastRemoteObject implements i_iXsms {

	/**
	 * serial version uid
	 */
	private static final long serialVersionUID = 8402880948662458403L;

	/**
	 * Creates a new mobile stub.
	 * @throws RemoteException
	 */
	public MobileRmi() throws RemoteException {
	}
	
	/**
	 * Every remote call shares Mobile.INSTANCE, so calls queue on its lock, each with the port it
	 * passes.
	 */
	@Override
	public int sendWholeMessage(String port, int baud, String message_to,
			String message_text) throws RemoteException {
		
		return Mobile.INSTANCE.sendWholeMessage(port, baud, message_to, message_text); 
	}
}
