/*
 * Reports elapsed wall-clock time since construction as TimeTicks, whatever OID is asked for.
 */
package de.lanritro.integration.server.management;

import pt.ipb.agentapi.ManagedObject;
import pt.ipb.agentapi.OID;
import pt.ipb.agentapi.TimeTicks;
import pt.ipb.agentapi.Var;

/**
 * SNMP scalar: time since this object was created (with SnmpAgent's class, i.e. at server start),
 * in hundredths of a second.
 */
public class SysUpTime extends ManagedObject
{
  private static final long serialVersionUID = 2318796253403416151L;

  private final long start = System.currentTimeMillis();

  public SysUpTime( String oid )
  {
    super( oid );
  }

  @Override
  public Var getValue( OID oid )
  {
    // Milliseconds divided by 10 give hundredths, e.g. 12,345 ms reads as 1234 ticks; because the
    // wall clock is used, setting the system clock shifts the value.
    return new TimeTicks( ( System.currentTimeMillis() - start ) / 10 );
  }
}
