/*
 * Sends SNMP traps that report one error event to a single manager. A constructor resolves the
 * manager and opens an SnmpSession in init, with this object as its default handler. sendV1Trap or
 * sendV2Trap then packs the same eight event values into variable bindings, sends the trap and
 * closes the session, so an instance's session ends after one trap. Failures in init and sending
 * are logged through LogHelper instead of thrown. The enterprise OID is static and shared by every
 * instance.
 */
package de.lanritro.integration.server.management;

import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.server.management.constants.TrapConstants;

import java.net.InetAddress;

import org.opennms.protocols.snmp.SnmpHandler;
import org.opennms.protocols.snmp.SnmpIPAddress;
import org.opennms.protocols.snmp.SnmpInt32;
import org.opennms.protocols.snmp.SnmpObjectId;
import org.opennms.protocols.snmp.SnmpOctetString;
import org.opennms.protocols.snmp.SnmpParameters;
import org.opennms.protocols.snmp.SnmpPduPacket;
import org.opennms.protocols.snmp.SnmpPduRequest;
import org.opennms.protocols.snmp.SnmpPduTrap;
import org.opennms.protocols.snmp.SnmpPeer;
import org.opennms.protocols.snmp.SnmpSession;
import org.opennms.protocols.snmp.SnmpSyntax;
import org.opennms.protocols.snmp.SnmpTimeTicks;
import org.opennms.protocols.snmp.SnmpVarBind;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSendTrap implements SnmpHandler, TrapConstants

{
  static private Logger      logger      = LoggerFactory.getLogger(JSendTrap.class);

  /**
   * Set by init. If init fails it stays null; the send call then throws inside the try and is
   * logged, and close does nothing.
   */
  private SnmpSession       m_session = null;
  /**
   * Standard trap port, used when no positive port is passed.
   */
  private final int              port      = 162;
  private final String community = "public";

  /**
   * Static and read at send time, so the four-argument constructor changes it for every instance,
   * including ones built earlier.
   */
  private static String m_entrepriseOid = "1.3.6.1.4.1.12945.1.2";

  /**
   * Trap identifier carried only by v2 traps; v1 traps use the generic and specific types instead.
   */
  private String my_trap_oid = "1.3.6.1.4.1.12945.1.2.1.1";

  /**
   * Build the asynchronous SNMP response daemon object that will send the
   * asynchronous notifications to the manager.
   * 
   * @param managerAddress
   *          Address of the manager which will receive the SNMP traps.
   */
  public JSendTrap(String managerAddress)
  {
    // A port of -1 and a null community make init fall back to 162 and "public".
    init(managerAddress, -1, null);
  }
  
  public JSendTrap(String managerAddress, int managerPort)
  {
    init(managerAddress, managerPort, null);
  }

  public JSendTrap(String managerAddress, int managerPort, String strCommunity)
  {
    init(managerAddress, managerPort, strCommunity);
  }

  public JSendTrap(String managerAddress, int managerPort, String entrepriseOid, String trapOid)
  {
    // Both OIDs are set before init; the community falls back to "public".
    m_entrepriseOid = entrepriseOid;
    my_trap_oid = trapOid;
    init(managerAddress, managerPort, null);
  }
  
  public void close()
  {
    if (m_session != null)
    {
      m_session.close();
    }
  }
  
  /**
   * Sends an SNMP v1 trap carrying the given values as variable bindings
   * and closes the session afterwards.
   */
  public void sendV1Trap(final int genericType, final int specificType, String date, String time, String moduleName, int errorNr, String message, String level, String userId, String workflowName)
  {
    try
    {
      SnmpPduTrap trapPdu = new SnmpPduTrap();
      // The agent address is the local host as InetAddress resolves it.
      trapPdu.setAgentAddress(new SnmpIPAddress(InetAddress.getLocalHost().getAddress()));
      trapPdu.setGeneric(genericType);
      trapPdu.setSpecific(specificType);
      // A fixed 1000 is sent, not a measured uptime.
      trapPdu.setTimeStamp(1000);
      trapPdu.setEnterprise(new SnmpObjectId(m_entrepriseOid));
      // Bindings .1 to .8 under 1.3.6.1.4.1.12945.1.1 follow the parameter order, as in
      // sendV2Trap. getBytes uses the platform default charset, and a null string throws, so no
      // trap is sent.
      trapPdu.addVarBind(new SnmpVarBind(new SnmpObjectId("1.3.6.1.4.1.12945.1.1.1"), new SnmpOctetString(date.getBytes())));
      trapPdu.addVarBind(new SnmpVarBind(new SnmpObjectId("1.3.6.1.4.1.12945.1.1.2"), new SnmpOctetString(time.getBytes())));
      trapPdu.addVarBind(new SnmpVarBind(new SnmpObjectId("1.3.6.1.4.1.12945.1.1.3"), new SnmpOctetString(moduleName.getBytes())));
      trapPdu.addVarBind(new SnmpVarBind(new SnmpObjectId("1.3.6.1.4.1.12945.1.1.4"), new SnmpInt32(errorNr)));
      trapPdu.addVarBind(new SnmpVarBind(new SnmpObjectId("1.3.6.1.4.1.12945.1.1.5"), new SnmpOctetString(message.getBytes())));
      trapPdu.addVarBind(new SnmpVarBind(new SnmpObjectId("1.3.6.1.4.1.12945.1.1.6"), new SnmpOctetString(level.getBytes())));
      trapPdu.addVarBind(new SnmpVarBind(new SnmpObjectId("1.3.6.1.4.1.12945.1.1.7"), new SnmpInt32(userId)));
      trapPdu.addVarBind(new SnmpVarBind(new SnmpObjectId("1.3.6.1.4.1.12945.1.1.8"), new SnmpOctetString(workflowName.getBytes())));
      m_session.send(trapPdu);
    } catch (Exception e)
    {
      LogHelper.generalError(e);
    }
    // Runs whether or not sending succeeded, which ends this instance's session.
    close();
  }
  
  public void sendV1Trap(String date, String time, String moduleName, int errorNr, String message, String level, String userId, String workflowName)
  {
    
    // Uses the enterprise-specific generic type with specific type 1.
    sendV1Trap(SnmpPduTrap.GenericEnterpriseSpecific, 1, date, time, moduleName, errorNr, message, level, userId, workflowName);
  }

  public void sendV2Trap(final String date, final String time, final String moduleName, final int errorNr, final String message, final String level, final String userId, final String workflowName)
  {
    try
    {
      // A v2 trap has no enterprise or agent address field. Its first two bindings carry the
      // uptime, fixed at 1000 ticks, and the trap identifier my_trap_oid, which SNMPv2 traps carry
      // first.
      SnmpPduRequest trapPdu = new SnmpPduRequest(SnmpPduPacket.V2TRAP);
      trapPdu.addVarBind(new SnmpVarBind(new SnmpObjectId("1.3.6.1.2.1.1.3.0"), new SnmpTimeTicks(1000)));//v2
      trapPdu.addVarBind(new SnmpVarBind(new SnmpObjectId("1.3.6.1.6.3.1.1.4.1.0"), new SnmpObjectId(my_trap_oid)));//v2
      trapPdu.addVarBind(new SnmpVarBind(new SnmpObjectId("1.3.6.1.4.1.12945.1.1.1"), new SnmpOctetString(date.getBytes())));
      trapPdu.addVarBind(new SnmpVarBind(new SnmpObjectId("1.3.6.1.4.1.12945.1.1.2"), new SnmpOctetString(time.getBytes())));
      trapPdu.addVarBind(new SnmpVarBind(new SnmpObjectId("1.3.6.1.4.1.12945.1.1.3"), new SnmpOctetString(moduleName.getBytes())));
      trapPdu.addVarBind(new SnmpVarBind(new SnmpObjectId("1.3.6.1.4.1.12945.1.1.4"), new SnmpInt32(errorNr)));
      trapPdu.addVarBind(new SnmpVarBind(new SnmpObjectId("1.3.6.1.4.1.12945.1.1.5"), new SnmpOctetString(message.getBytes())));
      trapPdu.addVarBind(new SnmpVarBind(new SnmpObjectId("1.3.6.1.4.1.12945.1.1.6"), new SnmpOctetString(level.getBytes())));
      trapPdu.addVarBind(new SnmpVarBind(new SnmpObjectId("1.3.6.1.4.1.12945.1.1.7"), new SnmpInt32(userId)));
      trapPdu.addVarBind(new SnmpVarBind(new SnmpObjectId("1.3.6.1.4.1.12945.1.1.8"), new SnmpOctetString(workflowName.getBytes())));
      m_session.send(trapPdu);
  
    } 
    catch (Exception e)
    {
      LogHelper.generalError(e);
    }
    close();
  }

  /**
   * Internal error handler method. In this case, we display the error.
   */
  public void snmpInternalError(SnmpSession session, int err, SnmpSyntax pdu)
  {
    logger.debug("INTERNAL ERROR " + err);
  }

  /**
   * SNMP timeout error handler method. In this case, we display the error.
   */
  public void snmpTimeoutError(SnmpSession session, SnmpSyntax pdu)
  {
    logger.debug("TIMEOUT ERROR");
  }

  /**
   * SNMP receive pdu method.
   */
  public void snmpReceivedPdu(SnmpSession session, int cmd, SnmpPduPacket pdu)
  {
    // Incoming PDUs are ignored; this object only sends.
    return;
  }

  // ---------------------------------------------------------------------------
  // PRIVATE
  private void init(String managerAddress, int managerPort, String strCommunity)
  {
    try
    {
      // getByName may do a DNS lookup; an unknown host is caught below and leaves m_session null.
      SnmpPeer peer = new SnmpPeer(InetAddress.getByName(managerAddress));
      
      // Zero or negative ports select the default port.
      if( managerPort > 0 )
      {
        peer.setPort(managerPort);
      }
      else
      {
        peer.setPort(port);
      }
      peer.setRetries(5);
      peer.setTimeout(1000);
      
      SnmpParameters parameters = peer.getParameters();
      parameters.setVersion(1);
      
      if( strCommunity != null )
      {
        parameters.setReadCommunity(strCommunity);
      }
      else
      {
        parameters.setReadCommunity(community);
      }
      
      // Create an SNMP session to be used to send asynchronous messages.
      m_session = new SnmpSession(peer);
      // Set the default handler for the asynchronous requests
      m_session.setDefaultHandler(this);
    } 
    catch (Exception e)
    {
      LogHelper.generalError(e);
    }
  }
}
