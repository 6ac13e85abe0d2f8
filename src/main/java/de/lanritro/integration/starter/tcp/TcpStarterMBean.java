/*
 * JMX management view of one TCP starter. It reports the bound address and port, the workflow user
 * and process, the running flag and whether a status is sent, and stopPort closes the listening
 * socket.
 */
package de.lanritro.integration.starter.tcp;

public interface TcpStarterMBean {
	
	/**
	 * @return the IP address the starter is bound to
	 */
	public String getIPAdress();
	
	/**
	 * @return the port the starter is listening to
	 */
	public int getPort();
	
	/**
	 * @return the X4 user the starter is using
	 */
	public String getX4User();
	
	/**
	 * @return Returns the X4 process gets started
	 */
	public String getX4Process();
	
	/**
	 * @return returns the information if the starter is currently running
	 */
	public boolean getIsRunning();
	
	/**
	 * Closes the ServerSocket
	 */
	public void stopPort();
	
	/**
	 * @return true if the status of the server will be send to client
	 */
	public boolean getSendStatus();
	
}
