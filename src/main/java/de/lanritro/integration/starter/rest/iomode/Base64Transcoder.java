/*
 * Encodes the byte stream as Base64 text. Each buffer fill is consumed in whole three-byte groups,
 * so every group maps to exactly four characters with no padding mid-stream. One or two leftover
 * bytes stay in the buffer for the base class to carry over. Only the final remainder is encoded
 * with padding.
 */
package de.lanritro.integration.starter.rest.iomode;

import com.Ostermiller.util.Base64;

import de.lanritro.Copyright;

import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
class Base64Transcoder extends CharBasedStreamTranscoder {

  public Base64Transcoder(Charset charset) {
    super(charset);
  }

  @Override
  protected void processChunk(ByteBuffer inBuffer, Writer target) throws IOException {
    byte[] workarea = new byte[3];
    while (inBuffer.remaining() >= 3) {
      workarea[0] = inBuffer.get();
      workarea[1] = inBuffer.get();
      workarea[2] = inBuffer.get();
      target.append(Base64.encodeToString(workarea));
    }
  }

  @Override
  protected void processRest(ByteBuffer inBuffer, Writer target) throws IOException {
    assert(inBuffer.remaining() < 3);
    byte[] rest = new byte[inBuffer.remaining()];
    inBuffer.get(rest);
    target.append(Base64.encodeToString(rest));
  }


}
