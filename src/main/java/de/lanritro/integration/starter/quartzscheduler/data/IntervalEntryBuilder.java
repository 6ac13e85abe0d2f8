/*
 * Reads interval executions from the database. The statement joins job, execution and
 * interval_execution rows of type INTERVAL, and createEntry maps one row of that result to an
 * IntervalEntry.
 */
package de.lanritro.integration.starter.quartzscheduler.data;

import de.lanritro.Copyright;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

@Copyright("Copyright by Example Vendor. All rights reserved.")
public class IntervalEntryBuilder implements EntryBuilder {

	// @format:off
	private static final String STATEMENT_BUILDER = "select "
			+ "j.x4_id as JOB_ID, "
			+ "j.x4_processdefinition as PROCESSDEFINITION, "
			+ "e.x4_id as EXECUTION_ID, "
			+ "e.x4_name as NAME, "
			+ "e.x4_type as TYPE, "
			+ "e.x4_active as ACTIVE, "
			+ "e.x4_valid_from as VALID_FROM, "
			+ "e.x4_valid_until as VALID_UNTIL, "
			+ "ie.x4_interval as INTERVAL, "
			+ "ie.x4_unit as UNIT "
			+ "from job j "
			+ "inner join execution e on j.x4_id = e.x4_job_id "
			+ "inner join interval_execution ie on e.x4_id = ie.x4_execution_id "
			+ "where e.x4_type = 'INTERVAL' "
			+ "and e.x4_active = ?";
	// @format: on
	
	private final DbLoader loader;
	
	/**
	 * The loader is handed to each created entry and later supplies that entry's job parameters.
	 */
	public IntervalEntryBuilder(DbLoader loader) {
		this.loader = loader;
	}
	
	@Override
	public Entry<Long> createEntry(ResultSet rs) throws SQLException {
		// getLong returns 0 for SQL NULL, so missing ids become 0 rather than null.
		Long jobId = rs.getLong("JOB_ID");
		String processdefinition = rs.getString("PROCESSDEFINITION");
		Long executionId = rs.getLong("EXECUTION_ID");
		String name = rs.getString("NAME");
		boolean active = rs.getBoolean("ACTIVE");
		// getTimestamp returns null for SQL NULL, which IntervalEntry treats as no start bound or
		// no end bound.
		Date validFrom = rs.getTimestamp("VALID_FROM");
		Date validUntil = rs.getTimestamp("VALID_UNTIL");
		// A NULL INTERVAL reads as 0, while a NULL UNIT stays null and makes makeTrigger throw.
		int interval = rs.getInt("INTERVAL");
		String unit = rs.getString("UNIT");
		
		IntervalEntry<Long> e = new IntervalEntry<Long>(loader, jobId, executionId);
		// A NULL PROCESSDEFINITION throws NullPointerException here, outside the SQLException
		// contract.
		e.setProcessdefinition(processdefinition);
		e.setName(name);
		e.setActive(active);
		e.setValidFrom(validFrom);
		e.setValidUntil(validUntil);
		e.setInterval(interval);
		e.setUnit(unit);
		
		return e;
	}

	/**
	 * The caller must bind the single placeholder in the statement to the wanted active flag.
	 */
	@Override
	public String getStatement() {
		return STATEMENT_BUILDER;
	}

}
