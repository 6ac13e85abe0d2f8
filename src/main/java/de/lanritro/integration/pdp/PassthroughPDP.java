/*
 * PDP that allows every request regardless of application, action or subject context.
 */
package de.lanritro.integration.pdp;

import de.lanritro.Copyright;

@Copyright(value = "Copyright by Example Corp. All rights reserved.")
public class PassthroughPDP implements PDP {

  @Override
  public Response authorizationRequest(String application, String action, Context metadata) {
    return PDP.Response.ALLOW;
  }
  
}
