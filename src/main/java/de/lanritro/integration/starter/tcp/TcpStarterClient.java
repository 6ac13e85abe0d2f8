/*
 * Command-line test client for TcpStarter. It sends a file as the request, half-closes the
 * connection, prints the 4-byte status and writes the rest of the reply to an output file. It
 * always reads the status prefix, so it expects the server to have sendStatus enabled.
 */
package de.lanritro.integration.starter.tcp;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TcpStarterClient {

	public static void main(String[] args) {
		// A wrong argument count ends the program with exit code 1 before any I/O.
		if (args.length != 4) {
			usage(null);
		}
		try {
			InetAddress host = InetAddress.getByName(args[0]);
			int port = Integer.parseInt(args[1]);
			if (port < 0 || port > 65535) {
				usage(new IllegalArgumentException("port must be 0 <= port <= 65535"));
			}
			FileInputStream fis = new FileInputStream(args[2]);
			FileOutputStream fos = new FileOutputStream(args[3]);

			Socket socket = new Socket(host, port);
			// Shutting down output signals end of request; the server reads until that point.
			streamCopy(fis, socket.getOutputStream());
			socket.shutdownOutput();
			fis.close();

			//read the status if needed
			InputStream is = socket.getInputStream();
			ByteBuffer buffer = ByteBuffer.allocate(4);
			buffer.order(ByteOrder.BIG_ENDIAN);
			// Fills exactly four bytes, decoded big-endian to match the server, before the body is
			// copied.
			readBuffer(is, buffer);
			System.out.println(buffer.getInt(0));

			streamCopy(is, fos);
			socket.shutdownInput();
			fos.close();
			socket.close();
			
		} catch (Exception e) {
			usage(e);
		}
	}
	
	/**
	 * Loops because one read may return fewer bytes than asked for; end of stream before the
	 * buffer is full raises an IOException.
	 */
	private static void readBuffer(InputStream is, ByteBuffer buffer) throws IOException {
		while (buffer.remaining() != 0) {
			int length = buffer.remaining();
			byte[] bytes = new byte[length];
			length = is.read(bytes, 0, length);
			if (length == -1) {
				throw new IOException("Premature end of stream");
			}
			buffer.put(bytes, 0, length);
		}
	}

	/**
	 * Always exits: code 2 when an error is given, after printing its stack trace, and 1
	 * otherwise.
	 */
	private static void usage(Throwable t) {
		System.out.println("Usage: <host> <port> <inputfilename> <outputfilename>");
		if (t != null) {
			t.printStackTrace();
			System.exit(2);
		}
		System.exit(1);
	}

	private static void streamCopy(InputStream source, OutputStream destination)
			throws IOException {
		byte[] buffer = new byte[4096];
		int count = source.read(buffer);
		while (count != -1) {
			destination.write(buffer, 0, count);
			count = source.read(buffer);
		}
	}
}
