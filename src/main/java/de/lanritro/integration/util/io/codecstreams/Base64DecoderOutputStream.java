/*
 * Decodes Base64 text written to it and passes the decoded bytes to the wrapped stream. Characters
 * are collected four at a time, and each full group is decoded at once. Close decodes any partial
 * group left over and then closes the wrapped stream.
 */
package de.lanritro.integration.util.io.codecstreams;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;

public class Base64DecoderOutputStream extends OutputStream
{
	private OutputStream out = null;
	private final byte[] Quadruple = new byte[4];
	private int counter = 0;
	private int chunkcounter = 0;

	// Base64 Alphabet
	private static final boolean [] IS_BASE64_CHAR = new boolean[255];
	private static final byte [] ALPHABET = {
		(byte)'A',(byte)'B',(byte)'C',(byte)'D',(byte)'E',(byte)'F',(byte)'G',(byte)'H',
	    (byte)'I',(byte)'J',(byte)'K',(byte)'L',(byte)'M',(byte)'N',(byte)'O',(byte)'P',
	    (byte)'Q',(byte)'R',(byte)'S',(byte)'T',(byte)'U',(byte)'V',(byte)'W',(byte)'X',
	    (byte)'Y',(byte)'Z',
	    (byte)'a',(byte)'b',(byte)'c',(byte)'d',(byte)'e',(byte)'f',(byte)'g',(byte)'h',
	    (byte)'i',(byte)'j',(byte)'k',(byte)'l',(byte)'m',(byte)'n',(byte)'o',(byte)'p',
	    (byte)'q',(byte)'r',(byte)'s',(byte)'t',(byte)'u',(byte)'v',(byte)'w',(byte)'x',
	    (byte)'y',(byte)'z',
	    (byte)'0',(byte)'1',(byte)'2',(byte)'3',(byte)'4',(byte)'5',(byte)'6',(byte)'7',
	    (byte)'8',(byte)'9',(byte)'+',(byte)'/',(byte)'='};
	
	/**
	 * Marks every alphabet character as accepted, including the padding sign '='. All other
	 * entries stay false.
	 */
	static
	{	Arrays.fill(IS_BASE64_CHAR, false);
		for (int i = 0; i < ALPHABET.length; i++)
			IS_BASE64_CHAR[ALPHABET[i]] = true;
	}
	
	public Base64DecoderOutputStream(OutputStream os)
	{
		out = os;
	}
	// constructor compatible with chunked input because the base64
	// implementation ignores line ends an can ignore the second param
	public Base64DecoderOutputStream(OutputStream os, boolean isChunked)
	{
		out = os;
	}

	
	
	/**
	 * Only the low eight bits of b count. Values 128 to 255 become negative as a byte and are
	 * skipped, so only table indexes below 128 are ever read.
	 */
	@Override
	public void write(int b) throws IOException
	{
		// ignore characters outside the Base64 alphabet, e.g. whitespaces
		if ((byte)b < 0 || !IS_BASE64_CHAR[(byte)b]) return;
		Quadruple[counter++] = (byte)b;
		
		chunkcounter++;
		if (counter == 4)
		{	counter = 0;
			// A group of four characters yields up to three bytes, and fewer when it ends in
			// padding; for example, QQ== gives one byte.
			byte[] decoded = Base64.decodeBase64(Quadruple);
			out.write(decoded);

		}
	}


	@Override
	public void close() throws IOException
	{
		if (counter > 0)
		{
			// reduce array to written data size
			byte[] encoded = new byte[counter];
			System.arraycopy(Quadruple, 0, encoded, 0, counter);
			// Decodes the leftover characters instead of dropping them, for example two characters
			// whose trailing padding was not written.
			byte[] decoded = Base64.decodeBase64(encoded);
			out.write(decoded);
		}
		out.close();
		super.close();
	}
}
