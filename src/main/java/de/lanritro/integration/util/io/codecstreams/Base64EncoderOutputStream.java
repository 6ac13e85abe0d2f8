/*
 * Encodes bytes written to it as Base64 text on the wrapped stream, three input bytes at a time,
 * and can insert a newline between chunks of output. Close encodes a partial group with padding
 * and closes the wrapped stream.
 */
package de.lanritro.integration.util.io.codecstreams;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.codec.binary.Base64;

public class Base64EncoderOutputStream extends OutputStream
{
	private OutputStream out = null;
	private final byte[] Triplet = new byte[3];
	private int tripletcounter = 0;
	private boolean isChunked = false;
	private static final int CHUNK_SIZE = 76; 
	private static final byte[] CHUNK_SEPARATOR = "\n".getBytes();
	private int chunkcounter = 0;
	
	public Base64EncoderOutputStream(OutputStream os)
	{
		out = os;
	}
	public Base64EncoderOutputStream(OutputStream os, boolean isChunked)

	{
		out = os;
		this.isChunked = isChunked;
	}
	
	@Override
	public void write(int b) throws IOException
	{
		Triplet[tripletcounter++] = (byte)b;
		// Counts each input byte here and one more below per finished group, so each group adds
		// four, matching its four output characters. With chunking, a newline follows every 19
		// groups, which is 76 characters.
		chunkcounter++;
		if (tripletcounter == 3)
		{	tripletcounter = 0;
			byte[] encoded = Base64.encodeBase64(Triplet);
			out.write(encoded);
			chunkcounter++;
		}
		if (isChunked && chunkcounter == CHUNK_SIZE)
		{
			out.write(CHUNK_SEPARATOR);
			chunkcounter = 0;
		}
	}
	@Override
	public void close() throws IOException
	{
		if (tripletcounter > 0)
		{
			// reduce array to written data size
			byte[] decoded = new byte[tripletcounter];
			System.arraycopy(Triplet, 0, decoded, 0, tripletcounter);
			byte[] encoded = Base64.encodeBase64(decoded);
			out.write(encoded);
		}
		super.close();
		out.close();
	}

}
