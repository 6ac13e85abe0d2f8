/*
 * Forwards reads, skip, available and close to a wrapped InputStream and tracks end of stream for
 * isFinished; non-blocking use through a ReadListener is refused.
 */
package de.lanritro.integration.starter.rest.service.soap;

import de.lanritro.Copyright;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

/**
 * Offers a plain InputStream as ServletInputStream, for blocking reads only.
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class ServletInputStreamDecorator extends ServletInputStream {

  private final InputStream base;
  /**
   * Set anew by each read rather than latched, so a later read that returns data turns it false
   * again.
   */
  private boolean finished = false;

  public ServletInputStreamDecorator(InputStream base) {
    this.base = base;
  }

  @Override
  public int read() throws IOException {
    int b = base.read();
    finished = b < 0;
    return b;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    int count = base.read(b, off, len);
    // A read of length 0 returns 0 and leaves finished false.
    finished = count < 0;
    return count;
  }

  @Override
  public int available() throws IOException {
    return base.available();
  }

  @Override
  public long skip(long n) throws IOException {
    // skip does not update finished, even when it reaches the end.
    return base.skip(n);
  }

  @Override
  public void close() throws IOException {
    base.close();
  }

  /**
   * True once a read has met the end of the stream.
   */
  @Override
  public boolean isFinished() {
    return finished;
  }

  /**
   * Reads block until data is there, so a read may always be tried.
   */
  @Override
  public boolean isReady() {
    return true;
  }

  @Override
  public void setReadListener(ReadListener readListener) {
    // Thrown for any listener, null included, so only blocking reads can be used.
    throw new UnsupportedOperationException("non-blocking reads are not supported by this stream");
  }
}
