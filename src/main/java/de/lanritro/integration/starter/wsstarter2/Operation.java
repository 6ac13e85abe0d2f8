/*
 * Holds one configured operation: its name, the user and process it runs, and its IOModel.
 */
package de.lanritro.integration.starter.wsstarter2;

import de.lanritro.Copyright;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
class Operation {
  public String name;

  public String x4User;

  public String x4Process;

  public IOModel io;
}
