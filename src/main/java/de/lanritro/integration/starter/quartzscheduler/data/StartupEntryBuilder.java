/*
 * Reads executions of type STARTUP joined with their job and maps each result row to a
 * StartupEntry. It builds that entry through the protected constructor, which it can reach because
 * both classes share a package.
 */
package de.lanritro.integration.starter.quartzscheduler.data;

import de.lanritro.Copyright;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

@Copyright("Copyright by Example Vendor. All rights reserved.")
public class StartupEntryBuilder implements EntryBuilder {

  private static final String STATEMENT =
      "select j.x4_id as JOB_ID, j.x4_processdefinition as PROCESSDEFINITION, e.x4_id as EXECUTION_ID, e.x4_name as NAME, "
          + "e.x4_type as TYPE, e.x4_active as ACTIVE, e.x4_valid_from as VALID_FROM, e.x4_valid_until as VALID_UNTIL from job j "
          + "inner join execution e on j.x4_id = e.x4_job_id where e.x4_type = 'STARTUP' and e.x4_active = ?";
  
  private final DbLoader loader;
  
  /**
   * The loader goes into every created entry and is later asked for that entry's job parameters.
   */
  public StartupEntryBuilder(DbLoader loader) {
    this.loader = loader;
  }

  @Override
  public Entry<Long> createEntry(ResultSet rs) throws SQLException {
    // SQL NULL ids read as 0 through getLong.
    Long jobId = rs.getLong("JOB_ID");
    String processdefinition = rs.getString("PROCESSDEFINITION");
    Long executionId = rs.getLong("EXECUTION_ID");
    String name = rs.getString("NAME");
    boolean active = rs.getBoolean("ACTIVE");
    // NULL timestamps stay null, which for a StartupEntry means start now and no end time.
    Date validFrom = rs.getTimestamp("VALID_FROM");
    Date validUntil = rs.getTimestamp("VALID_UNTIL");

    StartupEntry<Long> e = new StartupEntry<Long>(loader, jobId, executionId);
    // A NULL PROCESSDEFINITION throws NullPointerException here.
    e.setProcessdefinition(processdefinition);
    e.setName(name);
    e.setActive(active);
    e.setValidFrom(validFrom);
    e.setValidUntil(validUntil);

    return e;
  }

  /**
   * The caller must bind the single placeholder to the active flag.
   */
  @Override
  public String getStatement() {
    return STATEMENT;
  }

}
