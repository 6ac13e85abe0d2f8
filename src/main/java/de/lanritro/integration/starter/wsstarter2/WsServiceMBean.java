package de.lanritro.integration.starter.wsstarter2;

import de.lanritro.Copyright;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public interface WsServiceMBean {
  /**
   * return url part of this service
   */
  String getUrlPart();

  /**
   * return name of this service
   */
  String getName();

  /**
   * return the call count for this service
   */
  long getCounter();

  /**
   * returns true if service is active, false if offline
   */
  boolean isInService();

  /**
   * set service online or offline
   *
   * @param inService
   *          true to set the service online, false to set it offline
   */
  void setInService(boolean inService);

  /**
   * reset call counter
   */
  void resetCounter();
}
