/*
 * SNMP scalar backed by a volatile text field, so a value set by one agent thread is seen by later
 * reads on any other; getValue ignores the requested OID.
 */
package de.lanritro.integration.server.management;

import pt.ipb.agentapi.ManagedObject;
import pt.ipb.agentapi.MessageException;
import pt.ipb.agentapi.OID;
import pt.ipb.agentapi.OctetString;
import pt.ipb.agentapi.Str;
import pt.ipb.agentapi.Var;

/**
 * SNMP scalar: the contact person for this server, as text. Empty until a manager sets it with
 * the write community.
 */
public class SysContact extends ManagedObject
{
  private static final long serialVersionUID = -4607016427384117215L;

  private volatile String contact = "";

  public SysContact( String oid )
  {
    super( oid );
  }

  @Override
  public Var getValue( OID oid )
  {
    return new Str( contact ).toVar();
  }

  /**
   * Only text values are accepted.
   */
  @Override
  public Var setValue( OID oid, Var value ) throws MessageException
  {
    if( !( value instanceof OctetString ) )
    {
      // The stored contact is left unchanged when this is thrown.
      throw new MessageException( (byte) 7 ); // wrongType
    }
    contact = Str.toString( (OctetString) value );
    // The value given is returned as the new value of the object.
    return value;
  }
}
