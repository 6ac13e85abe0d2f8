/*
 * Pairs a select statement with a mapper that turns each result row into an entry with Long ids.
 */
package de.lanritro.integration.starter.quartzscheduler.data;

import de.lanritro.Copyright;

import java.sql.ResultSet;
import java.sql.SQLException;

@Copyright("Copyright by Example Vendor. All rights reserved.")
public interface EntryBuilder {

	public abstract Entry<Long> createEntry(ResultSet rs) throws SQLException;

	public abstract String getStatement();

}
