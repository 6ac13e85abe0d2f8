/*
 * Copies and collects byte streams through one fixed-size buffer loop; readToArray gathers a whole
 * stream in memory by running streamCopy into a ByteArrayOutputStream, and the caller keeps
 * ownership of both streams.
 */
package de.lanritro.integration.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers. None of them closes a stream.
 */
public class StreamUtil {

	private static final int BUFFER_SIZE = 8192;

	private StreamUtil() {
	}

	/**
	 * Reads the stream to its end.
	 */
	public static byte[] readToArray(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		streamCopy(in, out);
		return out.toByteArray();
	}

	/**
	 * Copies everything left in the source to the destination and returns the number of bytes.
	 */
	public static long streamCopy(InputStream source, OutputStream destination) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long count = 0;
		int len;
		// read blocks until at least one byte or the end is there, so the loop stops only on -1;
		// count is a long so totals above 2 GB do not overflow.
		while ((len = source.read(buffer)) != -1) {
			destination.write(buffer, 0, len);
			count += len;
		}
		return count;
	}
}
