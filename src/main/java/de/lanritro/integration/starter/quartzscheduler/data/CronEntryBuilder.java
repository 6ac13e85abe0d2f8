/*
 * Turns rows of a join over jobs, their executions and their cron patterns into CronEntry objects
 * for DbLoader. The caller prepares STATEMENT, binds its single placeholder, walks the result set
 * and calls createEntry once per row; the builder holds only the loader that every entry is given.
 */
package de.lanritro.integration.starter.quartzscheduler.data;

import de.lanritro.Copyright;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 * Builder for {@link CronEntry}s using cron as execution rule.
 * 
 * 
 */
@Copyright("Copyright by Example Vendor. All rights reserved.")
public class CronEntryBuilder implements EntryBuilder {

	/**
	 * The aliases must match the labels read in createEntry; the one placeholder is the active
	 * flag of the execution.
	 */
	private static final String STATEMENT = "select j.x4_id as JOB_ID, j.x4_processdefinition as PROCESSDEFINITION, " + "e.x4_id as EXECUTION_ID, e.x4_name as NAME, e.x4_type as TYPE, e.x4_active as ACTIVE, e.x4_valid_from as VALID_FROM, e.x4_valid_until as VALID_UNTIL, "
			+ "ce.x4_pattern as CRON_EXPRESSION " + "from job j inner join execution e on j.x4_id = e.x4_job_id inner join cron_execution ce on e.x4_id = ce.x4_execution_id "
			+ "where e.x4_type = 'CRON' and e.x4_active = ?";

	private final DbLoader loader;

	/**
	 * Constructs a new {@link CronEntryBuilder}.
	 * 
	 * @param loader
	 *            the loader in use, this is needed to know the origin on the
	 *            entry produced
	 */
	public CronEntryBuilder(DbLoader loader) {
		this.loader = loader;
	}

	@Override
	public Entry<Long> createEntry(ResultSet rs) throws SQLException {
		// Reads only the current row; moving the cursor is left to the caller. getLong yields 0
		// for SQL NULL, so the ids are never null here.
		Long jobId = rs.getLong("JOB_ID");
		String processdefinition = rs.getString("PROCESSDEFINITION");
		Long executionId = rs.getLong("EXECUTION_ID");
		String name = rs.getString("NAME");
		// getBoolean gives false for SQL NULL, while getTimestamp and getString give null; a null
		// VALID_FROM makes CronEntry start its trigger at the moment it is built.
		boolean active = rs.getBoolean("ACTIVE");
		Date validFrom = rs.getTimestamp("VALID_FROM");
		Date validUntil = rs.getTimestamp("VALID_UNTIL");
		String cronExpression = rs.getString("CRON_EXPRESSION");

		CronEntry<Long> e = new CronEntry<Long>(loader, jobId, executionId);

		e.setProcessdefinition(processdefinition);
		e.setName(name);
		e.setActive(active);
		e.setValidFrom(validFrom);
		e.setValidUntil(validUntil);
		e.setCronExpression(cronExpression);

		return e;
	}

	@Override
	public String getStatement() {
		return STATEMENT;
	}
}
