package de.lanritro.integration.starter.udp;

/**
 * Interface for monitoring and management..
 * 
 */
public interface UdpStarterMBean {
	
	/**
	 * Return the IP adress on which the socket is listening
	 * 
	 * @return the IP adress 
	 */
	public String getIPAdress();

	/**
	 * Returns the port on which the socket of this starter listens
	 * 
	 * @return the port number
	 */
	int getPort();

	/**
	 * The x4user
	 */
	String getX4User();

	/**
	 * Returns the invoked process name
	 * 
	 * @return the process
	 */
	String getX4Process();

	/**
	 * True if the thread of this starter is alive
	 * 
	 * @return true if still alive
	 */
	boolean getIsRunning();	

	/**
	 * Stops listening and closes the socket.
	 */
	void stopPort();
}
