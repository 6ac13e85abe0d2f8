/*
 * Lists the ways a SOAP service handles WSDL requests. EXTERNAL is the only constant flagged as
 * external. forSpec turns a config value into a mode, logging and falling back to NONE when the
 * value is blank or unknown. allowedHttpMethods gives the HTTP methods each mode accepts.
 */
package de.lanritro.integration.starter.rest.service.soap;

import de.lanritro.Copyright;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public enum WsdlMode {
  NONE(false),
  RPC(false),
  DOCUMENT(false),
  EXTERNAL(true),
  PROCESS(false),

  ;

  private final static Logger LOGGER = LoggerFactory.getLogger(WsdlMode.class);
  private final boolean isExternal;

  WsdlMode(boolean isExternal) {
    this.isExternal = isExternal;
  }

  public static WsdlMode forSpec(String attributeValue) {
    if (attributeValue == null || attributeValue.trim().isEmpty()) {
      LOGGER.warn("wsdl mode not provided, falling back to NONE.");
      return NONE;
    } else {
      try {
        // valueOf is case-sensitive and receives the untrimmed value. So "rpc" or " RPC" are both
        // logged as unknown and become NONE.
        return valueOf(attributeValue);
      } catch (IllegalArgumentException e) {
        LOGGER.error("unknown wsdl mode, falling back to NONE: " + attributeValue);
        return NONE;
      }
    }
  }

  public boolean isExternal() {
    return isExternal;
  }

  /**
   * NONE accepts only POST, PROCESS only GET, and every other mode both GET and POST. A new array
   * is returned on each call.
   */
  public String[] allowedHttpMethods() {
    if (this == NONE) {
      return new String[] {
        "POST",
      };
    } else if (this == PROCESS) {
      return new String[] {
        "GET",
      };
    } else {
      return new String[] {
        "GET",
        "POST",
      };
    }
  }

}
