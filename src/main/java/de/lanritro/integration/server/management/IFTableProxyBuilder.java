/*
 * Copies an IFTable into an IFTableProxy. The proxy shares the table's PID table and WorkflowId,
 * and every row value is converted to a String in a new RowProxy.
 */
package de.lanritro.integration.server.management;

import de.lanritro.integration.server.management.iftable.PID;
import de.lanritro.integration.server.management.iftable.RowProxy;
import de.lanritro.integration.server.management.iftable.WorkflowId;

import java.util.Map;

import pt.ipb.agentapi.OctetString;
import pt.ipb.agentapi.Str;

public class IFTableProxyBuilder
{
  public static IFTableProxy getProxy( final IFTable iftbl )
  {
    PID pidTable = iftbl.getPIDtable();
    WorkflowId wrfId = iftbl.getWorkflowId();
    
    return new IFTableProxy( wrfId, getRowProxy( iftbl.getWholeTable() ), pidTable );  
  }
  
  private static RowProxy getRowProxy( final Map<String, Object> rowTable )
  {
    RowProxy rowProxy = new RowProxy();
    
    for( String key : rowTable.keySet() )
    {
      Object value = rowTable.get( key );
      
      // Keys end in the column digit. Columns 2 and 7, error number and count, hold Int values and
      // use toString; all others are cast to OctetString.
      if( key.endsWith( "2" ) || key.endsWith( "7" ) )
      {
        rowProxy.add( key,  value.toString() );
      }
      else
      {
        rowProxy.add( key,  Str.toString( ( OctetString ) value ) );
      }
      
    }
    
    return rowProxy;
  }
}
