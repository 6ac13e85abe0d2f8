/*
 * Writes each input byte as two lowercase hexadecimal digits, high nibble first. Every byte stands
 * alone, so chunk and remainder processing share one loop that drains the buffer completely.
 */
package de.lanritro.integration.starter.rest.iomode;

import de.lanritro.Copyright;

import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
class HexTranscoder extends CharBasedStreamTranscoder {

  private static final char[] DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

  public HexTranscoder(Charset charset) {
    super(charset);
  }

  @Override
  protected void processChunk(ByteBuffer inBuffer, Writer target) throws IOException {
    processBuffer(inBuffer, target);
  }

  @Override
  protected void processRest(ByteBuffer inBuffer, Writer target) throws IOException {
    processBuffer(inBuffer, target);
  }

  protected void processBuffer(ByteBuffer inBuffer, Writer target) throws IOException {
    while (inBuffer.hasRemaining()) {
      byte b = inBuffer.get();
      int low = b & 0xF;
      // The mask undoes sign extension of the shift: for byte 0xA3 (-93), b >> 4 is 0xFFFFFFFA and
      // masking gives 10, so the pair written is "a3".
      int high = (b >> 4) & 0xF;
      target.append(getCharForNibble(high));
      target.append(getCharForNibble(low));
    }
  }

  private char getCharForNibble(int nibble) {
    return DIGITS[nibble];
  }
}
