/*
 * Decodes hexadecimal text written to it, one character per byte, into raw bytes on the wrapped
 * stream. It decodes in blocks of 4096 characters and decodes the remainder at close. Failures are
 * rethrown as IOException.
 */
package de.lanritro.integration.util.io.codecstreams;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.codec.binary.Hex;

public class HexDecoderOutputStream extends OutputStream
{
	private OutputStream out = null;
	private static final int BUFF_SIZE = 4096;
	/**
	 * The size is even, so each full block holds whole digit pairs and decodes to 2048 bytes.
	 */
	private final char[] buffer = new char[BUFF_SIZE];
	private int counter = 0;
	
	
	public HexDecoderOutputStream(OutputStream os)
	{
		out = os;
	}
	
	
	
	@Override
	public void write(int b) throws IOException
	{

		try
		{
			buffer[counter++] = (char)b;
			
			if (counter == buffer.length)
			{
				out.write(Hex.decodeHex(buffer));
				counter = 0;
			}
		}
		catch (Exception ex)
		{
			throw new IOException (ex.getClass().toString() + " : " + ex.getMessage());
		}
	
		

	}
	@Override
	public void close() throws IOException
	{
		try
		{
			if (counter > 0)
			{
				char[] locbuff = new char[counter];
				System.arraycopy(buffer, 0, locbuff, 0, counter);
				out.write(Hex.decodeHex(locbuff));
			}
			super.close();
		}
		catch (Exception ex)
		{
			throw new IOException (ex.getClass().toString() + " : " + ex.getMessage());
		}
		finally
		{
			// Runs even when decoding fails, so the wrapped stream is closed either way.
			out.close();
		}
		
	}
	
	
	
	

}
