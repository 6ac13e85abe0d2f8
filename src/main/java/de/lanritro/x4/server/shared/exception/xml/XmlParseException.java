/*
 * Unchecked exception for XML text that cannot be read, created with or without the underlying
 * cause.
 */
package de.lanritro.x4.server.shared.exception.xml;

/**
 * An XML text could not be read.
 */
public class XmlParseException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public XmlParseException(String message) {
    super(message);
  }

  public XmlParseException(String message, Throwable cause) {
    super(message, cause);
  }
}
