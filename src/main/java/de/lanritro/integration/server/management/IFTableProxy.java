/*
 * Serializable snapshot handed out for reading the workflow table: it pairs a text copy of the
 * cells with the shared PID table and workflow numbering. Row lookups are answered from the copy,
 * PID lookups from the shared table.
 */
package de.lanritro.integration.server.management;

import de.lanritro.integration.server.management.iftable.PID;
import de.lanritro.integration.server.management.iftable.RowProxy;
import de.lanritro.integration.server.management.iftable.WorkflowId;

import java.io.Serializable;
import java.util.Map;

/**
 * Read view of IFTable built by IFTableProxyBuilder: the cells are a text copy taken when it was
 * built, the PID table is the live one.
 */
public class IFTableProxy implements Serializable
{
  private static final long serialVersionUID = -2203398187164093376L;

  // kept with the snapshot so row indexes can be related to their workflows
  private final WorkflowId wrfId;
  private final RowProxy   rows;
  private final PID        pidTable;

  public IFTableProxy( final WorkflowId wrfId, final RowProxy rows, final PID pidTable )
  {
    this.wrfId    = wrfId;
    this.rows     = rows;
    this.pidTable = pidTable;
  }

  /**
   * Row index "userID.workflowID" to the running PIDs of that row and their start times.
   */
  public Map<String, Map<String, String>> getPIDtable()
  {
    // Returns PID's own map, so it shows processes started or ended after the snapshot, unlike the
    // copied cells.
    return pidTable.get();
  }

  /**
   * Like IFTable.getProcessName: "No such row <index>" when the row does not exist.
   */
  public String getProcessName( final String index )
  {
    // Column 0 only marks that the row exists and column 8 holds the name, e.g. index "3.2" reads
    // keys "3.2.0" and "3.2.8"; a missing column 8 gives null.
    if( rows.get( index + ".0" ) != null )
    {
      return rows.get( index + ".8" );
    }
    return "No such row " + index;
  }
}
