/*
 * Listens on one UDP socket and starts the configured workflow once for each received datagram.
 * The socket is bound in the constructor. run registers the object as a JMX MBean and then loops:
 * each datagram becomes an XML document whose Udp root holds the sender's host name in Client and
 * the Base64 payload in Data, and that document is handed to x4.startWorkflow. stopPort clears the
 * volatile run flag and closes the socket, which ends the blocking receive so the loop can exit.
 */
package de.lanritro.integration.starter.udp;

import com.Ostermiller.util.Base64;

import de.lanritro.integration.server.Keywords;
import de.lanritro.integration.server.iXserv;
import de.lanritro.integration.util.jmx.JMXUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.Arrays;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("restriction")
public class UdpStarter implements UdpStarterMBean, Runnable {

	/** The starter's logger. */
	public final static Logger LOGGER = LoggerFactory.getLogger(UdpStarter.class);

	final private UdpConfig config;

	final private iXserv x4;

	final private ObjectName name;

	final private DatagramSocket server;
	volatile private boolean run = true;

	public UdpStarter(iXserv x4, UdpConfig config) throws IOException {
		this.config = config;
		this.x4 = x4;
		
		// Binding happens here, so a port already in use reaches the caller as IOException; a null
		// ip binds to the wildcard address.
		this.server = new DatagramSocket(config.port, config.ip);		
		 
		ObjectName oname;
		try {
			oname = new ObjectName("de.lanritro." + Keywords.INSTANCENAME + ".UdpStarter:port=" + config.port + ",host="+ config.ip);
		} catch (MalformedObjectNameException e) {
			// A null name disables both MBean registration in run and unregistration in stopPort.
			oname = null;
		}
		this.name = oname;

	}

	public void run() {
		try {
			if (name != null) {
				MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
				// Registration happens on the listener thread; if it fails, the warning is logged
				// and datagrams are still served.
				mbs.registerMBean(this, name);
			}
		} catch (Exception e) {
			LOGGER.warn("No JMX Bean registerd : " + name, e);
		}
		
		
		// 65535 bytes holds any UDP payload, and the buffer is reused for every datagram.
		byte[] buffer = new byte[65535];
		while(run) {
			try {
				Arrays.fill(buffer, 0, buffer.length, (byte)0);
				
				// A fresh packet each round restores the full buffer length, since receive shrinks
				// a packet's length to the size of the datagram it received.
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				// Blocks until a datagram arrives. When stopPort closes the socket, this throws;
				// the exception is logged below, and the loop then sees run as false.
				server.receive(packet);
				 
				InetAddress client = packet.getAddress();
				
				Document doc = DocumentFactory.getInstance().createDocument();
				Element root = doc.addElement("Udp");
				
				Element eClient = root.addElement("Client");
				// getHostName may do a reverse DNS lookup for the sender's address.
				eClient.addText(client.getHostName());
	
				byte[] effectiveData = new byte[packet.getLength()];
				// Only the received bytes are encoded: a 12-byte datagram yields 16 Base64
				// characters.
				System.arraycopy(buffer, packet.getOffset(), effectiveData, 0, packet.getLength());
				
				Element eData = root.addElement("Data");
				eData.addText(Base64.encodeToString(effectiveData));
							
				X4Document inputdoc = X4DocumentFactory.createX4Document(doc, "utf-8", "application/xml");				
				// The workflow is started on this thread, so the next datagram is not read until
				// this call returns.
				x4.startWorkflow(config.x4User, config.x4Process, null, inputdoc);
		
			} catch (RemoteException e) {
				LOGGER.error("Problems during process execution", e);
			} catch (Exception e) {
				LOGGER.error("Problems with client connection", e);
			}
		}
	}

	static class UdpConfig {
		public InetAddress ip;
		public int port;
		public String x4User;
		public String x4Process;
		
	}

	
	/**
	 * Returns IP Adress on which socket is listening 
	 * 
	 * @return the IP adress, or null if none is configured
	 */
	@Override
	public String getIPAdress() {
		if (config.ip != null) {
			return config.ip.toString();
		} else {
			return null;
		}
	}

	/**
	 * Returns the port on which the socket of this starter listens
	 * 
	 * @return the port number
	 */
	@Override
	public int getPort() {
		return config.port;
	}

	/**
	 * Returns the invoked process name
	 * 
	 * @return the process
	 */
	@Override
	public String getX4Process() {
		return config.x4Process;
	}

	/**
	 * The x4user
	 */
	@Override
	public String getX4User() {
		return config.x4User;
	}
	
	/**
	 * True if the thread of this starter is alive
	 * 
	 * @return true if still alive
	 */
	@Override
	public boolean getIsRunning() {
		// Returns the run flag, which turns false as soon as stopPort is called, even while the
		// thread is still leaving receive.
		return run;
	}
	


	@Override
	public void stopPort() {
		// The flag is cleared before the socket is closed, so the loop, woken by the close, exits
		// instead of receiving again.
		run = false;
		try {
			server.close();
			// Unregistered as TcpStarter.stopPort does, so a restarted starter can register its MBean again.
			if (name != null) JMXUtils.unregisterIfPresent(name);
		} catch (Exception e) {
			LOGGER.warn("Problems while closing server socket.", e);
		}
	}
}
