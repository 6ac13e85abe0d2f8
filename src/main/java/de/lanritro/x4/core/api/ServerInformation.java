/*
 * Resolves the local host name once, when the class is initialized, and serves that cached value
 * to every caller. A failed lookup falls back to the loopback address's name, so getHostName
 * itself never fails.
 */
package de.lanritro.x4.core.api;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Facts about the machine the server runs on.
 */
public final class ServerInformation {

  /**
   * The lookup runs during class initialization, so a slow name resolution delays the first use of
   * this class.
   */
  private static final String HOST_NAME = lookupHostName();

  private ServerInformation() {
  }

  /**
   * @return the name of the local host, looked up once
   */
  public static String getHostName() {
    return HOST_NAME;
  }

  private static String lookupHostName() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      // The local host name does not resolve; the loopback name is used instead.
      return InetAddress.getLoopbackAddress().getHostName();
    }
  }
}
