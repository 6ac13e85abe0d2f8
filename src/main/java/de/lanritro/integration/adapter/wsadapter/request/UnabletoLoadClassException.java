/*
 * Checked exception raised by TypeMappingRepository.getType when a type name maps to no registered
 * class.
 */
package de.lanritro.integration.adapter.wsadapter.request;

import de.lanritro.Copyright;

@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class UnabletoLoadClassException extends Exception {

  private static final long serialVersionUID = -5606502822833313293L;

  public UnabletoLoadClassException(String msg) {
    super(msg);
  }
}
