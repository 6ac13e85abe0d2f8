/*
 * Collects everything written to it in memory and only runs it through GZIP decompression at
 * close. It writes the inflated bytes to the wrapped stream and then closes that stream.
 */
package de.lanritro.integration.util.io.codecstreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

public class GZIPDecompressOutputStream extends OutputStream
{
	private OutputStream out= null;
	private ByteArrayOutputStream bos = null;
 	public GZIPDecompressOutputStream(OutputStream out)
	{
		this.out = out;
		bos = new ByteArrayOutputStream();
	}
	@Override
	public void write(int b) throws IOException
	{
		bos.write(b);
	}
	@Override
	public void close() throws IOException {
		bos.close();

		// The whole buffered input must be one complete GZIP stream. Nothing reaches the wrapped
		// stream before this point.
		GZIPInputStream zis = new GZIPInputStream(new ByteArrayInputStream(bos.toByteArray()));
		int l = 0;
		byte[] b = new byte[4096];
		while(( l = zis.read(b)) != -1)
		{
			out.write(b,0,l);
		}
		zis.close();
		out.close();
		super.close();
	}

	
}
