/*
 * Running-instance counter read over SNMP; inc and dec must be called in pairs for the value to
 * match what runs, and the atomic counter lets several process threads update it at once without a
 * lock.
 */
package de.lanritro.integration.server.management;

import java.util.concurrent.atomic.AtomicInteger;

import pt.ipb.agentapi.Int;
import pt.ipb.agentapi.ManagedObject;
import pt.ipb.agentapi.OID;
import pt.ipb.agentapi.Var;

/**
 * SNMP scalar: number of workflow instances running now. Process counts up when an instance
 * starts and down when it ends.
 */
public class WorkflowNr extends ManagedObject
{
  private static final long serialVersionUID = 5152693402318624006L;

  private final AtomicInteger count = new AtomicInteger();

  public WorkflowNr( String oid )
  {
    super( oid );
  }

  public void inc()
  {
    count.incrementAndGet();
  }

  public void dec()
  {
    count.decrementAndGet();
  }

  public int getWorkflowNr()
  {
    return count.get();
  }

  @Override
  public Var getValue( OID oid )
  {
    return new Int( count.get() );
  }
}
