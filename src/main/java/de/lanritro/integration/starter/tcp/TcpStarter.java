/*
 * Listens on a configured TCP address and port, and runs one fixed workflow for every client
 * connection. run accepts connections in a loop and gives each socket its own worker thread. The
 * worker reads the whole request until the client half-closes, then runs the workflow
 * synchronously. It writes back an optional 4-byte status followed by the result bytes. The object
 * also serves as a JMX bean through which the port can be inspected and stopped.
 */
package de.lanritro.integration.starter.tcp;

import de.lanritro.integration.server.Keywords;
import de.lanritro.integration.server.api.Result;
import de.lanritro.integration.server.iXserv;
import de.lanritro.integration.server.license.model.InvalidLicenseException;
import de.lanritro.integration.util.jmx.JMXManagedObject;
import de.lanritro.integration.util.jmx.JMXUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.rmi.RemoteException;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpStarter implements TcpStarterMBean, Runnable, JMXManagedObject {

	public static final Logger LOGGER = LoggerFactory.getLogger(TcpStarter.class);

	/**
	 * Holds the address, port, workflow user, process name and status flag shared by the listener
	 * and all of its workers.
	 */
	private final TcpConfig config;
	
	private final iXserv x4;
	
	//internal JMX name
	private final ObjectName name; 
	
	/**
	 * Bound in the constructor, so a port that is in use fails when the object is created rather
	 * than in run.
	 */
	private final ServerSocket server;
	
	private volatile boolean run = true;
	
	public TcpStarter(iXserv x4, TcpConfig config) throws IOException {
		this.config = config;
		this.x4 = x4;
		// A backlog of -1 leaves the queue length to the socket implementation's default.
		this.server = new ServerSocket(config.port, -1, config.ip);
		ObjectName oname;
		try {
			// The port and host go into the name, so each listener gets its own JMX identity. A
			// malformed name leaves name null, which skips registering and unregistering.
			oname = new ObjectName("de.lanritro." + Keywords.INSTANCENAME + ".TcpStarter:port="
					+ config.port + ",host=" + config.ip);
		} catch (MalformedObjectNameException e) {
			// no JMX registration without a valid name
			oname = null;
		}
		this.name = oname;
	}

	/**
	 * Copies in 4096-byte chunks until the source reports end of stream. It does not close either
	 * stream.
	 */
	public static void streamCopy(InputStream source, OutputStream destination)throws IOException {
		byte[] buffer = new byte[4096];
		int count = source.read(buffer);
		while (count != -1) {
			destination.write(buffer, 0, count);
			count = source.read(buffer);
		}
	}

	@Override
	public void run() {
		try {
			if (name != null) {
				JMXUtils.registerMBean(this);
			}
		} catch (Exception e) {
			LOGGER.warn("No JMX Bean registerd : " + name, e);
		}
		// The loop ends only when the server socket is closed, either by stopPort or by the error
		// branch below.
		while (!this.server.isClosed()) {
			Socket client;
			try {
				client = this.server.accept();
				// Each connection gets its own thread, named after the port, user and process, so
				// requests are handled concurrently.
				TcpStarterWorker worker = new TcpStarterWorker(client);
				Thread thread = new Thread(worker, "X4_TCPWORKER_" + config.port + " "
						+ config.x4User + ":/" + config.x4Process);
				thread.start();
			} catch (IOException e) {
				// Any accept failure closes the listener for good. This includes the exception
				// accept throws once stopPort has closed the socket.
				LOGGER.warn("Problems in Listener for Port " + this.config.ip + "#" + this.config.port, e);
				try {
					this.server.close();
				} catch (IOException e1) {
					LOGGER.warn("Problems closing Listener for Port " + this.config.ip + "#" + this.config.port, e1);
				}
			}
		}
	}
	
	/**
	 * Handles one client connection from request to response, and closes the socket in every case.
	 */
	public class TcpStarterWorker implements Runnable {
		private final Socket socket;
		
		public TcpStarterWorker(Socket client) {
			this.socket = client;
		}

		@Override
		public void run() {
		    InputStream is = null;
		    OutputStream os = null;
			try {
				is = socket.getInputStream();
				os = socket.getOutputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();  
				// Blocks until the client shuts down its output, because the request has no length
				// prefix.
				streamCopy(is, baos);
				socket.shutdownInput();
				baos.close();
				//TODO get the inputformat via config?
				X4Document inputdoc = X4DocumentFactory.createX4Document(
						baos.toByteArray(), "utf-8", "application/octet-stream");
				// Runs the workflow synchronously on this thread, with the raw request bytes as
				// input.
				Result result = x4.executeWorkflow(config.x4User, config.x4Process, null, inputdoc);
				// With sendStatus on, the numeric status comes first as 4 big-endian bytes; for
				// example status 2 is sent as 00 00 00 02.
				if (config.sendStatus) {
					int status = result.getNumStatus();
					ByteBuffer buffer = ByteBuffer.allocate(4);
					buffer.order(ByteOrder.BIG_ENDIAN);
					buffer.clear();
					buffer.putInt(0, status);
					os.write(buffer.array());
				}
				X4Document output = result.getResultAsX4Document();
				// When the workflow returns no document, the client receives only the status
				// bytes, or nothing at all.
				if (output != null) {
					os.write(output.getAsByteArray());
				}
				os.flush();
			} catch (RemoteException e) {
				LOGGER.error("Problems during process execution", e);
			} catch (IOException e) {
				LOGGER.error("Problems with client connection", e);
			} catch (InvalidLicenseException e) {
				LOGGER.error("Server has not an valid license", e);
			} finally {
				// Each resource is closed in its own try block, so a failing close does not keep
				// the others open.
				try {
					if (is != null) is.close();
				} catch (IOException e) {
					LOGGER.error("Problems closing client connection", e);
				}
				try {
					if (os != null) os.close();
				} catch (IOException e) {
					LOGGER.error("Problems closing client connection", e);
				}
				try {
					this.socket.close();
				} catch (IOException e) {
					LOGGER.error("Problems closing client connection", e);
				}
			}
		}
	}
	
	/**
	 * Plain holder filled elsewhere; ip may be null, which the getter below allows for.
	 */
	static class TcpConfig {
		public InetAddress ip;
		public int port;
		public String x4User;
		public String x4Process;
		public boolean sendStatus;
	}

	@Override
	public String getIPAdress() {
		if (this.config.ip != null) {
			// InetAddress.toString has the form hostname/literal-address, with an empty hostname
			// when none is known.
			return this.config.ip.toString();
		} else {
			return null;
		}
	}

	@Override
	public int getPort() {
		return this.config.port;
	}

	@Override
	public String getX4Process() {
		return this.config.x4Process;
	}

	@Override
	public String getX4User() {
		return this.config.x4User;
	}

	@Override
	public boolean getIsRunning() {
		return run;
	}

	@Override
	public void stopPort() {
		// Closing the socket makes the blocked accept in run throw, which ends the accept loop.
		run = false;
		try {
			this.server.close();
		} catch (IOException e) {
			LOGGER.warn("Problems while closing server socket." , e);
		} finally {
			// Unregisters even when closing failed, but only when a name was built.
			if (name != null) {
				JMXUtils.unregisterMBean(this);
			}
		}
	}

	@Override
	public boolean getSendStatus() {
		return this.config.sendStatus;
	}

	@Override
	public ObjectName getObjectName() {
		return this.name;
	}
}
