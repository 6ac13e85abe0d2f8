/*
 * Keeps an in-memory table of workflow status rows, one per user and workflow, and serves it to an
 * SNMP agent through TableModel. Each row lives in the Row map under keys
 * "userID.workflowID.column", where workflow names are first turned into numbers by the shared
 * WorkflowId instance. addRow creates a row, and the set* methods then change single columns only
 * when the row's ".0" key exists; every successful change refreshes the time stamp. Running
 * process IDs are kept apart in the PID table through addPID and removePID, and two or more of
 * them force a row's state to "running". When the agent is enabled, each row also registers eleven
 * column OIDs in a sorted set that getValueAt checks and calculateNext walks.
 */
package de.lanritro.integration.server.management;

import de.lanritro.integration.server.management.constants.IFTableConstants;
import de.lanritro.integration.server.management.iftable.PID;
import de.lanritro.integration.server.management.iftable.Row;
import de.lanritro.integration.server.management.iftable.WorkflowId;
import de.lanritro.integration.util.config.X4ConfigFactory;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.ipb.agentapi.Int;
import pt.ipb.agentapi.MessageException;
import pt.ipb.agentapi.OID;
import pt.ipb.agentapi.OctetString;
import pt.ipb.agentapi.Str;
import pt.ipb.agentapi.TableModel;
import pt.ipb.agentapi.Var;

public class IFTable implements TableModel, Serializable, IFTableConstants
{
  private static final String DOT  = ".";                          //$NON-NLS-1$
  private static final String VOID = "".intern();                  //$NON-NLS-1$
  private static final long   serialVersionUID  = 4089540208313347963L;
  
  /**
   * Read once when the class loads. When false, no OID is ever registered, so getValueAt rejects
   * every OID and calculateNext always returns null.
   */
  private static final boolean IS_AGENT_ENABLED = X4ConfigFactory.get().getBoolean("x4.server.services.snmpagent");
  
  private static Logger logger = LoggerFactory.getLogger( IFTable.class );
  
  /**
   * Time of the last successful change. It starts at construction and is replaced, not updated in
   * place, by setDateTimeStamp.
   */
  private Date stamp = new Date();
  
  private final PID        pidTable  = new PID();
  /**
   * Row map keyed by index plus a column suffix. This class reads .0 as the existence marker, then
   * .1 state, .2 error number, .3 error text, .4 error date, .5 last run, .6 next run, .7 count,
   * .8 process name and .9 user name.
   */
  private final Row        rowTable  = new Row();
  /**
   * Turns a (userID, workflow name) pair into the numeric workflow ID that every index uses.
   */
  private final WorkflowId wrfId     = new WorkflowId();
  /**
   * Column OIDs of all rows, kept sorted so calculateNext can find a successor; the wrapper
   * synchronizes single calls.
   */
  private final SortedSet<OID> treeSet   = Collections.synchronizedSortedSet( new TreeSet<OID>() );
  
  public void addRow( String userID, String userName, String wrf, String state ) 
  {
    // Defaults: count and error number are zero, and VOID fills error text, error date, last run
    // and next run.
    addRow(userID, userName, wrf, state, 0, 0, VOID, VOID, VOID, VOID);
  }
  
  public void addRow( String userID, String userName, String wrf, String state, int count, String lastRun, String nextRun ) 
  {
    // Defaults: error number zero, and VOID for error text and error date.
    addRow(userID, userName, wrf, state, count, 0, VOID, VOID, lastRun, nextRun);
  }
  
  /**
   * Adds a row only when userID parses as a positive long; for zero, negative or non-numeric IDs a
   * debug line is logged and no row is added. For user "42" whose workflow maps to 7, the index is
   * "42.7". With the agent on, the OIDs for columns 1 to 11, each followed by ".42.7", are
   * registered.
   */
  public void addRow( String userID, String userName, String wrf, String state, int count, int errNr, String errText, String errDate, String lastRun, String nextRun ) 
  {
    int workflowID = wrfId.get( userID, wrf );
    try
    {  //IMPORTANT check for valid IDs
      long longUser = Long.parseLong( userID );
      if( longUser > 0 )
      {
        String index = userID + DOT + workflowID;
        
        // Two or more PIDs for this index override the caller's state with "running"; a single PID
        // leaves it as given.
        if ( workflowRunningInstances( index ) > 1 )
        {
          state = "running";
        }
        
        rowTable.add( index, userName, wrf, state, count, errNr, errText, errDate, lastRun, nextRun );
        setDateTimeStamp();
        
        // Column 11 is answered by getValueAt from the PID table, not from the row map.
        if( IS_AGENT_ENABLED )
        {
          treeSet.add( new OID( ".1.3.6.1.4.1.12945.1.3.4.1.1."  + index ) );
          treeSet.add( new OID( ".1.3.6.1.4.1.12945.1.3.4.1.2."  + index ) );
          treeSet.add( new OID( ".1.3.6.1.4.1.12945.1.3.4.1.3."  + index ) );
          treeSet.add( new OID( ".1.3.6.1.4.1.12945.1.3.4.1.4."  + index ) );
          treeSet.add( new OID( ".1.3.6.1.4.1.12945.1.3.4.1.5."  + index ) );
          treeSet.add( new OID( ".1.3.6.1.4.1.12945.1.3.4.1.6."  + index ) );
          treeSet.add( new OID( ".1.3.6.1.4.1.12945.1.3.4.1.7."  + index ) );
          treeSet.add( new OID( ".1.3.6.1.4.1.12945.1.3.4.1.8."  + index ) );
          treeSet.add( new OID( ".1.3.6.1.4.1.12945.1.3.4.1.9."  + index ) );
          treeSet.add( new OID( ".1.3.6.1.4.1.12945.1.3.4.1.10." + index ) );
          treeSet.add( new OID( ".1.3.6.1.4.1.12945.1.3.4.1.11." + index ) );
        }
      }
      else
      {
        logger.debug( "Can not create row with non-positive values!");
      }
      
    }catch ( NumberFormatException nfe )
    {
      logger.debug( "UserId can not be parse as a Long!" );
    }

  }
  
  public void addPID( String userID, String wrf, long pid, String time )
  {
    // add returns false on failure, in which case the stamp is left alone and only a debug line is
    // written.
    if( pidTable.add( userID, wrfId.get( userID, wrf ), pid, time ) )
    {
      setDateTimeStamp();
    }
    else
    {
      logger.debug( "Can not create row with non-positive values!");
    }
  }
  
  public void removePID( String userID, String wrf, long pid )
  {
    int  workflowID = wrfId.get( userID, wrf );
    
    if( pidTable.remove( userID, workflowID, pid ) )
    {
      setDateTimeStamp();
    }
    else
    {
      logger.debug( "Can not remove row with non-positive values!");
    }
  }
  
  /**
   * Returns 1 after removing an existing row and its eleven OIDs, and -1 when the row is missing.
   * PID entries for the index are left in place.
   */
  public int removeRow( String userID, String wrf )
  {
    int workflowID = wrfId.get( userID, wrf );
    String index = userID + DOT + workflowID;
    
    // The ".0" key marks an existing row; every existence check in this class tests it.
    if( rowTable.get().containsKey( index + DOT + "0" ) // Assure that row exist!
    )
    {
      rowTable.remove( index );
      setDateTimeStamp();

      if( IS_AGENT_ENABLED )
      {
        treeSet.remove( new OID( ".1.3.6.1.4.1.12945.1.3.4.1.1."  + index ) );
        treeSet.remove( new OID( ".1.3.6.1.4.1.12945.1.3.4.1.2."  + index ) );
        treeSet.remove( new OID( ".1.3.6.1.4.1.12945.1.3.4.1.3."  + index ) );
        treeSet.remove( new OID( ".1.3.6.1.4.1.12945.1.3.4.1.4."  + index ) );
        treeSet.remove( new OID( ".1.3.6.1.4.1.12945.1.3.4.1.5."  + index ) );
        treeSet.remove( new OID( ".1.3.6.1.4.1.12945.1.3.4.1.6."  + index ) );
        treeSet.remove( new OID( ".1.3.6.1.4.1.12945.1.3.4.1.7."  + index ) );
        treeSet.remove( new OID( ".1.3.6.1.4.1.12945.1.3.4.1.8."  + index ) );
        treeSet.remove( new OID( ".1.3.6.1.4.1.12945.1.3.4.1.9."  + index ) );
        treeSet.remove( new OID( ".1.3.6.1.4.1.12945.1.3.4.1.10." + index ) );
        treeSet.remove( new OID( ".1.3.6.1.4.1.12945.1.3.4.1.11." + index ) );
      }
      
      return 1; 
    }
    else 
    {
      logger.debug( "No such row " + index );
    }
    
    return -1;
  }
  
  /**
   * Applies the same "running" override as addRow before writing column .1; a missing row is only
   * logged.
   */
  @SuppressWarnings ( "boxing" )
  public void setState(String userId, String wrf, String state)
  {
    int workflowID = wrfId.get( userId, wrf );
    String index = userId + DOT + workflowID;
    
    if ( workflowRunningInstances( index ) > 1 )
    {
      state = "running";
    }
    
    logger.debug( "seting state '" +state +"' for process " + wrf + " workflowID: " + workflowID + " running instances: " + workflowRunningInstances( index ) );
    
    if( rowTable.get().containsKey( index + DOT + "0" ) // Assure that row exist!
    )
    {
      rowTable.get().put( index + DOT + "1", new Str( state ).toVar() );
      setDateTimeStamp();
      
    }
    else 
    {
      logger.debug( "No such row " + index );
    }
  }
  
  /**
   * Writes all three values together under .2, .3 and .4: the error number as an Int, the text and
   * date as strings.
   */
  public void setError(String userId, String wrf, int eNr, String eText, String eDate)
  {
    String index = userId + DOT + wrfId.get( userId, wrf );
    
    if( rowTable.get().containsKey( index + DOT + "0" ) // Assure that row exist!
        )
    {
      rowTable.get().put( index + DOT + "2", new Int( eNr ) );
      rowTable.get().put( index + DOT + "3", new Str( eText ).toVar() );
      rowTable.get().put( index + DOT + "4", new Str( eDate ).toVar() );
      setDateTimeStamp();
    }
    else 
    {
      logger.debug( "No such row " + index );
    }
  }
  
  public void setLastRun(String userId, String wrf, String lastRun)
  {
    String index = userId + DOT + wrfId.get( userId, wrf );
    
    if( rowTable.get().containsKey( index + DOT + "0" ) // Assure that row exist!
    )
    {
      rowTable.get().put( index + DOT + "5", new Str( lastRun ).toVar() );
      setDateTimeStamp();
    }
    else 
    {
      logger.debug( "No such row " + index );
    }
  }
  
  public void setNextRun(String userId, String wrf, String nextRun)
  {
    int workflowID = wrfId.get( userId, wrf );
    String index = userId + DOT + workflowID;
    
    if( rowTable.get().containsKey( index + DOT + "0" ) // Assure that row exist!
    )
    {
      try 
      {
        // Should storing the value throw, the error is logged and an empty Str is stored instead;
        // the stamp is refreshed either way.
        rowTable.get().put( index + DOT + "6", new Str( nextRun ).toVar() );
      }
      catch( Exception e )
      {
        logger.error( "Could not set next run, correctly!", e );
        rowTable.get().put( index + DOT + "6", new Str( "" ).toVar() );
      }
      setDateTimeStamp();
    }
    else 
    {
      logger.debug( "No such row " + index );
    }
  }
  
  /**
   * The count is kept as an Int; getCount and IFTableProxyBuilder read it back through toString.
   */
  public void setCount(String userId, String wrf, int count)
  {
    String index = userId + DOT + wrfId.get( userId, wrf );
    
    if( rowTable.get().containsKey( index + DOT + "0" ) // Assure that row exist!
    )
    {
      rowTable.get().put( index + DOT + "7", new Int( count ) );
      setDateTimeStamp();
    }
    else 
    {
      logger.debug( "No such row " + index );
    }
  }
  
  /**
   * Answers an agent read. OIDs not in the set raise MessageException, column 11 lists PIDs, and
   * columns 1 to 10 map to suffixes .0 to .9. For an OID ending ".4.1.3.42.7", i is 2 and key is
   * "42.7", so the error number stored under "42.7.2" is returned.
   */
  public Var getValueAt( OID oid ) throws MessageException
  {
    if( !treeSet.contains( oid ) ) throw new MessageException( (byte) 19 );
    
    int i = getFieldIndex( oid );
    String key = getKey( oid );
    
    // the last column lists the running PIDs of the workflow
    if( i == 10 )
    {
      // Builds one line "pid - value" per PID map entry; with no map for the key the result is an
      // empty string.
      StringBuffer pidList = new StringBuffer();
      
      Map<String, String> pidHash = getPID( key );
      
      if( pidHash != null )
      {
        for( String pid : pidHash.keySet() )
        {
          pidList.append( pid ).append( " - " );
          pidList.append( pidHash.get( pid ) ).append( "\n" );
        }
      }
      return new Str( pidList.toString() ).toVar();
    }
    else 
    {
      return (Var)rowTable.get().get( key + DOT + i );
    }
  }

  /**
   * Takes the twelfth OID component, the column number, drops its leading dot and subtracts one.
   * Column 1 gives 0 and column 11 gives 10.
   */
  private static final int getFieldIndex( final OID oid )
  {
    return Integer.parseInt( oid.subOID( 11, 12 ).toString().substring( 1 ) ) - 1;
  }
  
  // builds "userID.workflowID" from the last two OID components
  private static final String getKey( final OID oid )
  {
    // For an OID ending ".42.7" this joins "42" and ".7" into "42.7"; only the first part loses
    // its dot.
    return oid.subOID( 12, 13 ).toString().substring( 1 ) + oid.subOID( 13, 14 ).toString();
  }
  
  /**
   * Writes are refused without an exception: the value is ignored and a message Str is returned.
   */
  public Var setValueAt(OID oid, Var value) throws MessageException
  {
    return new Str("Setting this variable is not allowed!").toVar();
  }

  /**
   * Appending ".0" gives the smallest OID that can follow oid, so the first element of the tail
   * set from there is the next registered OID. Null means oid is at or past the last one.
   */
  public String calculateNext(String oid)
  {
    OID nextOID = new OID(oid + DOT+"0");
    
    SortedSet<OID> tail = treeSet.tailSet(nextOID);
    
    if( !tail.isEmpty() ) 
    {
      return tail.first().toString();
    }
    else return null;
  }
  
  public Hashtable<String, Object> getRow( String userID, String wrf )
  {
    return rowTable.getRow( userID, wrfId.get( userID, wrf ) );
  }
  
  public String getState( String userID, String wrf )
  {
    return getState( userID + DOT + wrfId.get( userID, wrf ) );
  }
  
  /**
   * A missing row yields the text "No such row " plus index rather than null, as in every other
   * String getter that takes an index.
   */
  public String getState( final String index )
  {
    if( rowTable.get().containsKey( index + DOT + "0" ) )
    {
      return Str.toString( (OctetString)rowTable.get().get( index + DOT + "1" ) );
    }
    else
    {
      return "No such row " + index;
    }
  }
  
  public int getCount( String userID, String wrf )
  {
    return getCount( userID + DOT + wrfId.get( userID, wrf ) );
  }
  
  /**
   * A missing row yields -1, the same value getErrNr uses.
   */
  public int getCount( final String index )
  {
    if( rowTable.get().containsKey( index + DOT + "0" ) )
    {
      return Integer.valueOf( rowTable.get().get( index + DOT + "7" ).toString() );
    }
    else
    {
      return -1;
    }
  }
  
  public int getErrNr( String userID, String wrf )
  {
    return getErrNr( userID + DOT + wrfId.get( userID, wrf ) );
  }
  
  public int getErrNr( final String index )
  {
    if( rowTable.get().containsKey( index + DOT + "0" ) )
    {
      return Integer.valueOf( rowTable.get().get( index + DOT + "2" ).toString() );
    }
    else
    {
      return -1;
    }
  }

  public String getErrText( String userID, String wrf )
  {
    return getErrText( userID + DOT + wrfId.get( userID, wrf ) );
  }
  
  public String getErrText( final String index )
  {
    if( rowTable.get().containsKey( index + DOT + "0" ) )
    {
      return Str.toString( (OctetString)rowTable.get().get( index + DOT + "3" ) );
    }
    else
    {
      return "No such row " + index;
    }
  }
  
  public String getErrDate( String userID, String wrf )
  {
    return getErrDate( userID + DOT + wrfId.get( userID, wrf ) );
  }
  
  public String getErrDate( final String index )
  {
    if( rowTable.get().containsKey( index + DOT + "0" ) )
    {
      return Str.toString( (OctetString)rowTable.get().get( index + DOT + "4" ) );
    }
    else
    {
      return "No such row " + index;
    }
  }
  
  public String getLastRun( String userID, String wrf )
  {
    return getLastRun( userID + DOT + wrfId.get( userID, wrf ) );
  }
  
  public String getLastRun( final String index )
  {
    
    if( rowTable.get().containsKey( index + DOT + "0" ) )
    {
      return Str.toString( (OctetString)rowTable.get().get( index + DOT + "5" ) );
    }
    else
    {
      return "No such row " + index;
    }
  }
  
  public String getNextRun( String userID, String wrf )
  {
    return getNextRun( userID + DOT + wrfId.get( userID, wrf ) );
  }
  
  public String getNextRun( final String index )
  {
    if( rowTable.get().containsKey( index + DOT + "0" ) )
    {
      return Str.toString( (OctetString)rowTable.get().get( index + DOT + "6" ) );
    }
    else
    {
      return "No such row " + index;
    }
  }
  
  public String getProcessName( String userID, String wrf )
  {
    return getProcessName( userID + DOT + wrfId.get( userID, wrf ) );
  }
  
  public String getProcessName( final String index )
  {
    if( rowTable.get().containsKey( index + DOT + "0" ) )
    {
      return Str.toString( (OctetString)rowTable.get().get( index + DOT + "8" ) );
    }
    else
    {
      return "No such row " + index;
    }
  }
  
  public String getUserName( String userID, String wrf )
  {
    return getUserName( userID + DOT + wrfId.get( userID, wrf ) );
  }
  
  public String getUserName( final String index )
  {
    if( rowTable.get().containsKey( index + DOT + "0" ) )
    {
      return Str.toString( (OctetString)rowTable.get().get( index + DOT + "9" ) );
    }
    else
    {
      return "No such row " + index;
    }
  }

  public Map<String, Object> getWholeTable()
  {
    return rowTable.get();
  }
  
  public PID getPIDtable()
  {
    return this.pidTable;
  }
  
  public Map<String, String> getPID( final String index )
  {
    return pidTable.getPID( index );
  }
  
  private boolean exist( String userID, int workflowID )
  {
    String index = userID + DOT + workflowID;
    
    if( rowTable.get().containsKey( index + DOT + "0" ) )
    {
      return true; 
    }
    else 
    {
      return false;
    }
  }
  
  public boolean exist( String userID, String wrf )
  {
    return exist( userID, wrfId.get( userID, wrf ) );
  }
  
  /**
   * Returns the stored Date object itself.
   */
  public Date getDateTimeStamp()
  {
    return this.stamp;
   }
  
  public void setDateTimeStamp()
  {
    this.stamp = new Date(); 
  }
  
  /**
   * Counts the PID entries for index, or zero when the PID table has no map for it.
   */
  private int workflowRunningInstances( final String index )
  {
    Map<String, String> pids = getPID( index );
    return pids != null ? pids.size() : 0;
  }
  
  public WorkflowId getWorkflowId( )
  {
    return this.wrfId;
  }
}
