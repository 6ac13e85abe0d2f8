/*
 * Reads input through a channel into a 1024-byte buffer and hands each fill to processChunk.
 * Unread bytes are compacted for the next read, and at end of input the remainder goes to
 * processRest. Subclasses emit characters to a writer that encodes them in the given charset onto
 * the response stream.
 */
package de.lanritro.integration.starter.rest.iomode;

import de.lanritro.Copyright;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;

/**
 * A transcoder which works on a char/byte array basis.
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
abstract class CharBasedStreamTranscoder extends StreamTranscoder {

  protected final Charset charset;

  public CharBasedStreamTranscoder(Charset charset) {
    if (charset == null) {
      throw new NullPointerException("charset cannot be null");
    }
    this.charset = charset;
  }

  @Override
  public void transcode(InputStream is, OutputStream responseStream) throws IOException {
    ReadableByteChannel source = Channels.newChannel(is);
    Writer target = new OutputStreamWriter(responseStream, charset);
    ByteBuffer inBuffer = ByteBuffer.allocate(1024);
    inBuffer.clear();
    while (source.read(inBuffer) != -1) {
      inBuffer.flip();
      processChunk(inBuffer, target);
      // Keeps the bytes processChunk left unread, so a subclass may consume only complete units
      // and finish them after the next read.
      inBuffer.compact();
    }
    inBuffer.flip();
    processRest(inBuffer, target);
    // Flushes but does not close the writer, so the caller's output stream stays open for further
    // content.
    target.flush();
  }

  protected abstract void processChunk(ByteBuffer inBuffer, Writer target) throws IOException;

  protected abstract void processRest(ByteBuffer inBuffer, Writer target) throws IOException;
}
