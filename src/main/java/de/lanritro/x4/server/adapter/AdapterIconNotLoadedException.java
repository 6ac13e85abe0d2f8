/*
 * Unchecked exception for a failed load of the default adapter icons; it keeps the cause but
 * always reports a fixed message.
 */
package de.lanritro.x4.server.adapter;

public class AdapterIconNotLoadedException extends RuntimeException {

  private static final long serialVersionUID = -821715258915744550L;

  public AdapterIconNotLoadedException(Exception e) {
    super(e);
  }

  @Override
  public String getMessage() {
    return "Could not load default icon for adapters.";
  }
}
