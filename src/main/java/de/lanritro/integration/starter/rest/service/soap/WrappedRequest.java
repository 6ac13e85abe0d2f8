/*
 * Reads the whole request body into memory once, at construction. Every getInputStream call then
 * returns a new stream positioned at the start of those bytes, so the body can be read more than
 * once. Character access through getReader is refused.
 */
package de.lanritro.integration.starter.rest.service.soap;

import de.lanritro.Copyright;
import de.lanritro.integration.util.StreamUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class WrappedRequest extends HttpServletRequestWrapper {

  private final byte[] content;

  public WrappedRequest(HttpServletRequest base) throws IOException {
    super(base);
    // The original stream is closed after it is fully read. An IOException while reading
    // propagates out of the constructor.
    try (InputStream originalStream = base.getInputStream()) {
      this.content = StreamUtil.readToArray(originalStream);
    }
  }

  @Override
  public BufferedReader getReader() throws IOException {
    throw new IllegalStateException("the wrapped request can only be used to read bytes, not characters");
  }

  @Override
  public ServletInputStream getInputStream() throws IOException {
    // A new ByteArrayInputStream is created on each call, so each caller starts reading from byte
    // zero.
    return new ServletInputStreamDecorator(new ByteArrayInputStream(content));
  }

}
