/*
 * Loads schedule entries and their parameters from a database reached through a JNDI DataSource,
 * for use with EntryManager. Every public method opens its own connection, runs all its queries on
 * it and closes it in finally; without a connection each returns an empty collection. Entries come
 * from one EntryBuilder per kind (once, interval, cron, startup), whose statement is run with true
 * bound to its placeholder. Interval, startup and cron entries are then filtered against their
 * validity window, and an execution that can no longer fire is switched off in the database as a
 * side effect of loading. Parameters merge job-level and execution-level rows.
 */
package de.lanritro.integration.starter.quartzscheduler.data;

import de.lanritro.Copyright;
import de.lanritro.integration.starter.quartzscheduler.Loader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.sql.DataSource;

import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loader using a database connection to load all the schedules to start.
 * 
 * 
 */
@Copyright("Copyright by Example Vendor. All rights reserved.")
public class DbLoader implements Loader<Long> {
	private static final Logger LOGGER = LoggerFactory.getLogger(DbLoader.class);
	/**
	 * JNDI name looked up by getConnection on every call.
	 */
	private static final String DS_NAME = "java://X4BAM_DS";

	@Override
	public Collection<Entry<Long>> loadStartupEntries() {
		Connection connection = null;
		connection = getConnection();
		if (connection != null) {
			try {
				return loadStartupEntries(connection);
			} finally {
				try {
					connection.close();
				} catch (SQLException e) {
					LOGGER.warn("Problems while closing DB connection.", e);
				}
			}
		}

		return Collections.<Entry<Long>> emptyList();
	}

	@Override
	public Collection<Entry<Long>> loadEntries() {
		// Kinds are appended in the order once, interval, cron. A failing query for one kind is
		// logged inside loadEntries and adds nothing for that kind, while the others still load.
		Collection<Entry<Long>> ret = new LinkedList<Entry<Long>>();
		Connection connection = null;
		connection = getConnection();
		if (connection != null) {
			try {
				ret.addAll(loadOnceEntries(connection));
				ret.addAll(loadIntervalEntries(connection));
				ret.addAll(loadCronEntries(connection));
			} finally {
				try {
					connection.close();
				} catch (SQLException e) {
					LOGGER.warn("Problems while closing DB connection.", e);
				}
			}
		}

		return ret;
	}

	/**
	 * Returns the entries built so far if an SQLException occurs part way through the rows. The
	 * result set is closed before its statement.
	 */
	private Collection<Entry<Long>> loadEntries(Connection connection, EntryBuilder builder) {
		Collection<Entry<Long>> ret = new LinkedList<Entry<Long>>();
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			statement = connection.prepareStatement(builder.getStatement());
			statement.setBoolean(1, true);
			rs = statement.executeQuery();

			while (rs.next()) {

				ret.add(builder.createEntry(rs));
			}
		} catch (SQLException sqlEx) {
			LOGGER.error(sqlEx.getMessage(), sqlEx);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) {
					LOGGER.error("Problems while closing the result set.", e);
				}
			if (statement != null)
				try {
					statement.close();
				} catch (SQLException e) {
					LOGGER.error("Problems while closing the statement.", e);
				}
		}
		return ret;
	}

	private Collection<Entry<Long>> loadCronEntries(Connection connection) {
		EntryBuilder builder = new CronEntryBuilder(this);
		Collection<Entry<Long>> ret = new LinkedList<Entry<Long>>();

		Collection<Entry<Long>> originalEntries = loadEntries(connection, builder);
		for (Entry<Long> ex : originalEntries) {
			// The cast holds because CronEntryBuilder creates only CronEntry objects.
			CronEntry<Long> c = (CronEntry<Long>) ex;
			try {
				CronExpression cron = new CronExpression(c.getCronExpression());
				// No bounds: kept when the pattern has any fire time after now.
				if (ex.getValidFrom() == null && ex.getValidUntil() == null && cron.getNextValidTimeAfter(new Date()) != null) {
					ret.add(ex);
					continue;
				}

				// Only a start date: kept when a fire time exists after validFrom, even if
				// validFrom lies in the past.
				if (ex.getValidFrom() != null && ex.getValidUntil() == null && cron.getNextValidTimeAfter(ex.getValidFrom()) != null) {
					ret.add(ex);
					continue;
				}

				// An end date: the first fire time after validFrom (without one, after now) must lie
				// before validUntil. Example: from 10:00 until 10:30 with an hourly pattern at :45
				// gives 10:45, which is not before 10:30, so the execution is deactivated.
				if (ex.getValidUntil() != null) {
					Date next = cron.getNextValidTimeAfter(ex.getValidFrom() != null ? ex.getValidFrom() : new Date());
					if (next != null && next.before(ex.getValidUntil())) {
						ret.add(ex);
						continue;
					}
				}

				// Reached when none of the cases above keeps the entry.
				deactivateExecution(ex.getExecutionId(), connection);

			} catch (ParseException e) {
				// An unparseable pattern drops the entry from this load but leaves it active, so
				// it is read and rejected again on the next load.
				LOGGER.error(String.format("The cron expression %s has a wrong format", c.getCronExpression()), e);
			}
		}

		return ret;
	}

	/**
	 * Deactivates only when both bounds are set and validUntil is before now. Example: validFrom
	 * yesterday and validUntil an hour ago drops and deactivates the execution, while an entry
	 * with validUntil alone is kept whatever its date.
	 */
	private Collection<Entry<Long>> checkerUpdaterExecutions(Connection connection, EntryBuilder builder) {
		Collection<Entry<Long>> ret = new LinkedList<Entry<Long>>();
		Collection<Entry<Long>> originalEntries = loadEntries(connection, builder);

		for (Entry<Long> e : originalEntries) {

			if (e.getValidFrom() != null && e.getValidUntil() != null) {
				if (e.getValidUntil().before(new Date())) {
					deactivateExecution(e.getExecutionId(), connection);
					continue;
				}
			}
			ret.add(e);
		}

		return ret;
	}

	private Collection<Entry<Long>> loadIntervalEntries(Connection connection) {
		EntryBuilder builder = new IntervalEntryBuilder(this);
		return checkerUpdaterExecutions(connection, builder);
	}

	private Collection<Entry<Long>> loadStartupEntries(Connection connection) {
		EntryBuilder builder = new StartupEntryBuilder(this);
		return checkerUpdaterExecutions(connection, builder);
	}

	/**
	 * De-activates the given execution in the database.
	 * 
	 * @param executionId
	 *            the id of the execution to deactivate
	 * @param connection
	 *            the database connection to use
	 */
	private void deactivateExecution(Long executionId, Connection connection) {
		// Errors are logged, not thrown, so the caller's loop goes on with the next entry.
		final String queryUpdate = "update X4SERVER.EXECUTION set X4_ACTIVE = ? where X4_ID = ?";
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(queryUpdate);
			statement.setBoolean(1, false);
			statement.setLong(2, executionId);
			statement.executeUpdate();
		} catch (SQLException sqlEx) {
			LOGGER.error(sqlEx.getMessage(), sqlEx);
		} finally {
			if (statement != null)
				try {
					statement.close();
				} catch (SQLException e) {
					LOGGER.error("Problems while closing the statement.", e);
				}
		}
	}

	/**
	 * Once entries are returned as loaded, without any validity check or deactivation.
	 */
	private Collection<Entry<Long>> loadOnceEntries(Connection connection) {
		EntryBuilder builder = new OnceEntryBuilder(this);
		return loadEntries(connection, builder);
	}

	@Override
	public Collection<Parameter> loadParameters(Entry<Long> entry) {
		Collection<Parameter> ret = new HashSet<Parameter>();

		Set<Parameter> jobParameter = new HashSet<Parameter>();
		Set<Parameter> executionParameter = new HashSet<Parameter>();

		// Unboxing throws NullPointerException if the entry has a null id.
		long jobId = entry.getJobId();
		long executionId = entry.getExecutionId();

		Connection connection = null;

		try {
			connection = getConnection();

			// getConnection has already logged the cause; the caller gets an empty set.
			if (connection == null) {
				return ret;
			}
			PreparedStatement statement = null;

			try {

				statement = connection.prepareStatement("select x4_id, x4_key, x4_value from JOB_PARAMETER where X4_JOB_ID=?");
				statement.setLong(1, jobId);
				ResultSet rs = null;
				try {
					rs = statement.executeQuery();
					loadParamsToSet(jobParameter, rs);
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (SQLException e) {
							LOGGER.warn("Problems while closing resultset.", e);
						}
					}
				}

			} finally {
				if (statement != null) {
					try {
						statement.close();
					} catch (SQLException e) {
						LOGGER.warn("Problems while closing statement.", e);
					}
				}
			}

			// Cleared so the finally block below only closes the second statement.
			statement = null;

			try {

				statement = connection.prepareStatement("select x4_id, x4_key, x4_value from EXECUTION_PARAMETER where X4_EXECUTION_ID=?");
				statement.setLong(1, executionId);
				ResultSet rs = null;
				try {
					rs = statement.executeQuery();
					loadParamsToSet(executionParameter, rs);
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (SQLException e) {
							LOGGER.warn("Problems while closing resultset.", e);
						}
					}
				}

			} finally {
				if (statement != null) {
					try {
						statement.close();
					} catch (SQLException e) {
						LOGGER.warn("Problems while closing statement.", e);
					}
				}
			}
			// Parameter Überschreiben und Jobparameter hinzufügen
			ret.addAll(mergeParameters(jobParameter, executionParameter));

		} catch (SQLException e1) {
			// An SQLException from either query discards any job parameters already read and
			// yields an empty list.
			LOGGER.error("Problems while loading parameters for entry, returning empty list. " + entry, e1);
			return Collections.<Parameter> emptyList();
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					LOGGER.warn("Problems while closing DB connection.", e);
				}
			}
		}
		return ret;
	}

	private void loadParamsToSet(Set<Parameter> set, ResultSet rs) throws SQLException {
		while (rs.next()) {
			String key = rs.getString("x4_key");
			String value = rs.getString("x4_value");

			Parameter p = new Parameter(key, value);
			set.add(p);
		}
	}

	/**
	 * Mutates jobParameter: job parameters equal to an execution parameter under Parameter's
	 * equals are removed before the union, so the execution's copy is the one kept.
	 */
	private Collection<? extends Parameter> mergeParameters(Set<Parameter> jobParameter, Set<Parameter> executionParameter) {
		jobParameter.removeAll(executionParameter);
		Set<Parameter> ret = new HashSet<Parameter>();
		ret.addAll(jobParameter);
		ret.addAll(executionParameter);
		return ret;
	}

	/**
	 * Using this method, a connection to the X4BAM database is obtained.
	 * 
	 * @return a connection to the X4BAM database, or null if no connection
	 *         could be created.
	 */
	private Connection getConnection() {
		// A fresh InitialContext is built on each call. A null DataSource or any exception yields
		// null; a missing name is logged without a stack trace.
		try {
			Context initContext = new InitialContext();

			DataSource ds = (DataSource) initContext.lookup(DS_NAME);
			if (ds == null) {
				return null;
			}
			return ds.getConnection();
		} catch (NameNotFoundException nnfe) {
			LOGGER.warn("Database for schedules not available.");
			return null;
		} catch (Exception e) {
			LOGGER.warn("Problems while creating connection to Database.", e);
			return null;
		}
	}

}
