/*
 * Encodes bytes written to it as hexadecimal text, two characters per byte. It buffers 4096 bytes
 * before each flush, and at close it encodes the remainder before closing the wrapped stream.
 */
package de.lanritro.integration.util.io.codecstreams;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.codec.binary.Hex;

public class HexEncoderOutputStream extends OutputStream
{
	private OutputStream out = null;
	private static final int BUFF_SIZE = 4096;
	private final byte[] buffer = new byte[BUFF_SIZE];
	private int counter = 0;
	
	
	public HexEncoderOutputStream(OutputStream os)
	{
		out = os;
	}
	
	
	
	@Override
	public void write(int b) throws IOException
	{
		buffer[counter++] = (byte) b;
		
		if (counter == buffer.length)
		{
			char[] encoded = Hex.encodeHex(buffer);
			for (char element : encoded)
			{
				// Each hex digit is ASCII, so writing the char as an int sends one byte per digit.
				out.write(element);
			}
			counter = 0;
		}
	
		

	}
	@Override
	public void close() throws IOException
	{
		if (counter > 0)
		{
			byte[] locbuff = new byte[counter];
			System.arraycopy(buffer, 0, locbuff, 0, counter);
			char[] encoded = Hex.encodeHex(locbuff);
			for (char element : encoded)
			{
				out.write(element);
			}
		}
		super.close();
		out.close();
		
	}
	
	
	
	

}
