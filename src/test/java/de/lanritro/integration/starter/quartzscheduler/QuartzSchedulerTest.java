/*
 * Tests the database scheduler: DbLoader reading jobs, executions and their per-type tables from
 * PostgreSQL, the server's QuartzScheduler controller MBean scheduling what it read, and an
 * IntervalEntry against a recording Quartz Scheduler proxy. The JVM-wide initial context factory
 * property points at Naming for the whole class and is restored afterwards; a test binds the
 * database by calling useDatabase, which sets Naming.dataSource. Rows are written and read with
 * small JDBC helpers that open a connection per statement. After each test the licence is removed,
 * the job rows are deleted, the controller reads the tables again and the data source is unbound.
 */
package de.lanritro.integration.starter.quartzscheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import de.lanritro.integration.server.Keywords;
import de.lanritro.integration.server.ProcessTestRepository;
import de.lanritro.integration.server.iXserv;
import de.lanritro.integration.server.license.TestLicense;
import de.lanritro.integration.starter.RecordingModule;
import de.lanritro.integration.starter.quartzscheduler.data.CronEntry;
import de.lanritro.integration.starter.quartzscheduler.data.DbLoader;
import de.lanritro.integration.starter.quartzscheduler.data.Entry;
import de.lanritro.integration.starter.quartzscheduler.data.IntervalEntry;
import de.lanritro.integration.starter.quartzscheduler.data.OnceEntry;
import de.lanritro.integration.starter.quartzscheduler.data.StartupEntry;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;
import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;
import org.quartz.Scheduler;
import org.quartz.Trigger;

/**
 * The database scheduler on the scheduler tables of a real PostgreSQL database (scheduler.sql). .ci/services.sh
 * starts one and exports X4_SCHEDULER_DB_URL, X4_SCHEDULER_DB_USER and X4_SCHEDULER_DB_PASSWORD; the tests that need it
 * are skipped when it is not configured (and fail on CI). The database is the tests' own: its scheduler tables are
 * emptied. DbLoader finds it where it looks, at JNDI java://X4BAM_DS, through the naming factory of the system property
 * java.naming.factory.initial, which these tests point at {@link Naming}.
 */
class QuartzSchedulerTest {

	/**
	 * Naming returns the data source only for a lookup of exactly this name.
	 */
	private static final String DS_NAME = "java://X4BAM_DS";

	/**
	 * The property's value before the tests; null means it was unset, and restoreNaming then
	 * clears it instead of setting it.
	 */
	private static String savedFactory;

	/** The initial context of the tests: java://X4BAM_DS is the data source if one is set, else not bound. */
	public static class Naming implements InitialContextFactory {

		/**
		 * volatile, so a value set by the test thread is seen by lookups on other threads.
		 */
		static volatile DataSource dataSource;

		@Override
		public Context getInitialContext(Hashtable<?, ?> environment) {
			// The proxy gives Context only three behaviours: a lookup of DS_NAME while a data
			// source is set returns it, close does nothing, and every other call, including a
			// lookup of any other name, throws NameNotFoundException naming the method and its
			// arguments. Without a data source, the last test shows the loader then returns
			// nothing.
			return (Context) Proxy.newProxyInstance(Naming.class.getClassLoader(), new Class<?>[] { Context.class }, (proxy, method, args) -> {
				// String.valueOf covers a lookup by Name as well as by String.
				if ("lookup".equals(method.getName()) && DS_NAME.equals(String.valueOf(args[0])) && dataSource != null) {
					return dataSource;
				}
				if ("close".equals(method.getName())) {
					return null;
				}
				throw new NameNotFoundException(method.getName() + " " + Arrays.toString(args));
			});
		}
	}

	@BeforeAll
	static void bootAndUseTheTestNaming() {
		iXserv.INSTANCE.getClass(); // boots the server, which starts the controller
		savedFactory = System.getProperty(Context.INITIAL_CONTEXT_FACTORY);
		// Set before any test looks anything up, so JNDI uses Naming for every test in the class.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Naming.class.getName());
	}

	@AfterAll
	static void restoreNaming() {
		if (savedFactory == null) {
			System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
		} else {
			System.setProperty(Context.INITIAL_CONTEXT_FACTORY, savedFactory);
		}
	}

	@AfterEach
	void emptyTablesAndStopSchedules() throws Exception {
		TestLicense.remove();
		// Only when a test bound the database: its job rows are deleted and the controller reads
		// the tables again, so no schedules from this test stay.
		if (Naming.dataSource != null) {
			update("delete from job");
			controller().readConfiguration();
		}
		// Unbound last, so the next test starts without a data source unless it calls useDatabase.
		Naming.dataSource = null;
	}

	/**
	 * A proxy for the controller MBean of the booted server; the assertion fails at once if it is
	 * not registered.
	 */
	private static QuartzSchedulerControllerMBean controller() throws Exception {
		ObjectName name = new ObjectName("de.lanritro." + Keywords.INSTANCENAME + ":name=QuartzScheduler");
		assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(name));
		return JMX.newMBeanProxy(ManagementFactory.getPlatformMBeanServer(), name, QuartzSchedulerControllerMBean.class);
	}

	/** Binds the test database at java://X4BAM_DS and empties its scheduler tables. */
	private static void useDatabase() throws SQLException {
		String url = System.getenv("X4_SCHEDULER_DB_URL");
		// Without a URL the test fails when CI is "true" and is aborted otherwise, which JUnit
		// reports as skipped.
		if (url == null) {
			String message = "X4_SCHEDULER_DB_URL is not set (PostgreSQL for the scheduler): source .ci/services.sh to run this test";
			if ("true".equals(System.getenv("CI"))) {
				fail(message);
			}
			Assumptions.abort(message);
		}
		PGSimpleDataSource dataSource = new PGSimpleDataSource();
		dataSource.setURL(url);
		dataSource.setUser(System.getenv("X4_SCHEDULER_DB_USER"));
		dataSource.setPassword(System.getenv("X4_SCHEDULER_DB_PASSWORD"));
		Naming.dataSource = dataSource;
		// Clears rows left by earlier runs before the test inserts its own.
		update("delete from job");
	}

	@Test
	void entriesOfEachKindAreLoadedFromTheTablesAndADueOneStartsItsProcess() throws Exception {
		useDatabase();
		try (ProcessTestRepository repository = new ProcessTestRepository()) {
			String process = repository.write("job.wrf", ProcessTestRepository.workflow("", RecordingModule.class.getName(), "", false));
			// The job names the recording process by its x4db:/ path; the loaded entry's process
			// definition is the key without that prefix, as asserted below.
			long job = insert("insert into job (x4_processdefinition) values (?) returning x4_id", "x4db:/" + process);
			insert("insert into job_parameter (x4_job_id, x4_key, x4_value) values (?, ?, ?) returning x4_id", job, "customer", "42");
			insert("insert into job_parameter (x4_job_id, x4_key, x4_value) values (?, ?, ?) returning x4_id", job, "mode", "job");
			// A parameter with a NULL value, which must not reach the process.
			insert("insert into job_parameter (x4_job_id, x4_key, x4_value) values (?, ?, ?) returning x4_id", job, "unset", null);
			long now = System.currentTimeMillis();
			// ONCE is due in 2 s and valid for 60 s, so the controller fires it during the test;
			// its mode parameter overrides the job's mode.
			long once = execution(job, "once", "ONCE", now + 2_000, now + 60_000);
			insert("insert into execution_parameter (x4_execution_id, x4_key, x4_value) values (?, ?, ?) returning x4_id", once, "mode", "once");
			// The interval starts in an hour, so it does not fire during the test.
			long interval = execution(job, "hourly", "INTERVAL", now + 3_600_000, null);
			insert("insert into interval_execution (x4_execution_id, x4_interval, x4_unit) values (?, ?, ?) returning x4_execution_id", interval, 1, "HOURS");
			// A Quartz cron pattern for midnight on 1 January, which does not fire during the
			// test.
			long cron = execution(job, "new year", "CRON", null, null);
			insert("insert into cron_execution (x4_execution_id, x4_pattern) values (?, ?) returning x4_execution_id", cron, "0 0 0 1 1 ?");
			// STARTUP has no table of its own and is returned by loadStartupEntries, not by
			// loadEntries.
			long startup = execution(job, "at start", "STARTUP", null, null);

			DbLoader loader = new DbLoader();
			Map<Long, Entry<Long>> entries = byExecution(loader.loadEntries());
			// Three scheduled entries, once, interval and cron; the startup execution is not among
			// them.
			assertEquals(3, entries.size());
			assertTrue(entries.get(once) instanceof OnceEntry);
			assertEquals(process, entries.get(once).getProcessdefinition());
			assertEquals("HOURS", ((IntervalEntry<Long>) entries.get(interval)).getUnit());
			assertEquals("0 0 0 1 1 ?", ((CronEntry<Long>) entries.get(cron)).getCronExpression());
			Collection<Entry<Long>> startupEntries = loader.loadStartupEntries();
			assertEquals(1, startupEntries.size());
			assertTrue(startupEntries.iterator().next() instanceof StartupEntry);

			TestLicense.install();
			// the controller of the running server reads the tables again; the ONCE entry is due in 2 s
			QuartzSchedulerControllerMBean controller = controller();
			// The controller reads the same tables, so its count matches the loader's three
			// entries.
			controller.readConfiguration();
			assertEquals(3, controller.getCount());
			// next waits up to 10 s, well past the ONCE trigger 2 s after insertion.
			String scheduled = RecordingModule.next(process);
			assertNotNull(scheduled, "the ONCE entry did not start its process");
			// The input carries the job id, execution id and execution name in a Schedule element.
			assertTrue(scheduled.contains("<Schedule jobId=\"" + job + "\" executionId=\"" + once + "\" executionName=\"once\">"), scheduled);
			// the execution's parameter overrides the job's of the same key; a NULL value is left out
			assertTrue(scheduled.contains("<Parameter name=\"customer\">42</Parameter>"), scheduled);
			assertTrue(scheduled.contains("<Parameter name=\"mode\">once</Parameter>"), scheduled);
			assertFalse(scheduled.contains("unset"), scheduled);

			// the STARTUP entries run once, right away, with the same parameters
			EntryManager.create(null, loader).runStartupEntries();
			String started = RecordingModule.next(process);
			assertNotNull(started, "the STARTUP entry did not start its process");
			assertTrue(started.contains("<Startup jobId=\"" + job + "\" executionId=\"" + startup + "\" executionName=\"at start\">"), started);
			assertTrue(started.contains("<Parameter name=\"mode\">job</Parameter>"), started);
		}
	}

	@Test
	void executionsWhoseTimeHasPassedAreDeactivatedAndOthersKeptOrSkipped() throws Exception {
		useDatabase();
		// This job's process is never run: the test checks only which entries the loader keeps and
		// which executions it marks inactive.
		long job = insert("insert into job (x4_processdefinition) values (?) returning x4_id", "1/Sample/Sample.wrf");
		long now = System.currentTimeMillis();
		// Its window ended an hour ago, so loading deactivates it.
		long expired = execution(job, "expired", "INTERVAL", now - 7_200_000, now - 3_600_000);
		insert("insert into interval_execution (x4_execution_id, x4_interval, x4_unit) values (?, ?, ?) returning x4_execution_id", expired, 5, "MINUTES");
		// Started two hours ago with no end: kept and loaded, and stays active.
		long open = execution(job, "open", "INTERVAL", now - 7_200_000, null);
		insert("insert into interval_execution (x4_execution_id, x4_interval, x4_unit) values (?, ?, ?) returning x4_execution_id", open, 5, "MINUTES");
		// an expression that fires no more
		long missed = execution(job, "missed", "CRON", now - 7_200_000, now + 3_600_000 * 24 * 2);
		// The pattern's year field lies in the past, so it never fires again and the execution is
		// deactivated.
		insert("insert into cron_execution (x4_execution_id, x4_pattern) values (?, ?) returning x4_execution_id", missed, "0 0 0 1 1 ? 2000");
		long invalid = execution(job, "invalid", "CRON", null, null);
		// A pattern that does not parse.
		insert("insert into cron_execution (x4_execution_id, x4_pattern) values (?, ?) returning x4_execution_id", invalid, "no cron");
		long inactive = execution(job, "inactive", "STARTUP", null, null);
		// Marked inactive directly, so the loader skips it.
		update("update execution set x4_active = ? where x4_id = ?", false, inactive);
		// A STARTUP whose window has ended is deactivated and not returned by loadStartupEntries.
		long past = execution(job, "past", "STARTUP", now - 7_200_000, now - 3_600_000);
		// only an end date, and the expression fires before it
		long untilOnly = execution(job, "until only", "CRON", null, now + 3_600_000 * 24 * 2);
		// Fires every minute, long before the end two days away.
		insert("insert into cron_execution (x4_execution_id, x4_pattern) values (?, ?) returning x4_execution_id", untilOnly, "0 * * * * ?");

		DbLoader loader = new DbLoader();
		// Of the six scheduled or startup executions only open and untilOnly are returned; no
		// startup entry remains.
		assertEquals(Set.of(open, untilOnly), byExecution(loader.loadEntries()).keySet());
		assertTrue(loader.loadStartupEntries().isEmpty());

		assertFalse(active(expired));
		assertTrue(active(open));
		assertFalse(active(missed));
		// an expression that does not parse is dropped but stays active
		assertTrue(active(invalid));
		assertFalse(active(past));
		assertTrue(active(untilOnly));
	}

	@Test
	void anIntervalEntryWithoutValidFromIsScheduledFromNow() {
		// Built by hand with no valid-from, and no database is used.
		IntervalEntry<Long> entry = new IntervalEntry<>(new DbLoader(), 1L, 2L);
		entry.setProcessdefinition("1/Sample/Sample.wrf");
		entry.setInterval(1);
		entry.setUnit("HOURS");
		List<Trigger> scheduled = new ArrayList<>();
		// The proxy Scheduler records the trigger given to the two-argument scheduleJob and
		// returns its start time, answers unscheduleJob with true and throws on every other call.
		Scheduler scheduler = (Scheduler) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Scheduler.class }, (proxy, method, args) -> {
			if ("scheduleJob".equals(method.getName()) && args.length == 2) {
				scheduled.add((Trigger) args[1]);
				return ((Trigger) args[1]).getStartTime();
			}
			if ("unscheduleJob".equals(method.getName())) {
				return true;
			}
			throw new UnsupportedOperationException(method.getName());
		});
		// Taken before startSchedule, so a trigger that starts from now has a start time at or
		// after it.
		long before = System.currentTimeMillis();

		entry.startSchedule(scheduler);

		assertEquals(1, scheduled.size(), "no trigger was scheduled");
		assertTrue(scheduled.get(0).getStartTime().getTime() >= before, "the trigger starts before now");
		entry.stopScheduler();
	}

	@Test
	void withoutTheDataSourceNothingIsLoadedAndRunningSchedulesStop() throws Exception {
		// No data source is bound here, so the Naming lookup throws and both loads come back
		// empty.
		DbLoader loader = new DbLoader();
		assertTrue(loader.loadEntries().isEmpty());
		assertTrue(loader.loadStartupEntries().isEmpty());

		QuartzSchedulerControllerMBean controller = controller();
		// Reading the tables again with no data source leaves the controller with no entries.
		controller.readConfiguration();
		assertEquals(0, controller.getCount());
	}

	private static Map<Long, Entry<Long>> byExecution(Collection<Entry<Long>> entries) {
		// toMap throws on a duplicate execution id, so each execution must be returned once.
		return entries.stream().collect(Collectors.toMap(Entry::getExecutionId, Function.identity()));
	}

	private static long execution(long job, String name, String type, Long from, Long until) throws SQLException {
		// valid_from is cut to whole seconds (1700000002345 ms becomes 1700000002000), while
		// valid_until keeps its milliseconds.
		return insert("insert into execution (x4_job_id, x4_name, x4_type, x4_valid_from, x4_valid_until) values (?, ?, ?, ?, ?) returning x4_id",
				job, name, type, from == null ? null : new Timestamp(from / 1000 * 1000), until == null ? null : new Timestamp(until));
	}

	private static boolean active(long execution) throws SQLException {
		try (Connection connection = Naming.dataSource.getConnection();
				PreparedStatement statement = statement(connection, "select x4_active from execution where x4_id = ?", execution);
				ResultSet rs = statement.executeQuery()) {
			// Fails the test if the execution row does not exist.
			assertTrue(rs.next());
			return rs.getBoolean(1);
		}
	}

	/**
	 * Returns the first column of the single row a returning clause gives, which is why every
	 * insert here ends with one.
	 */
	private static long insert(String sql, Object... values) throws SQLException {
		try (Connection connection = Naming.dataSource.getConnection();
				PreparedStatement statement = statement(connection, sql, values);
				ResultSet rs = statement.executeQuery()) {
			assertTrue(rs.next());
			return rs.getLong(1);
		}
	}

	/**
	 * For statements that return no rows, such as delete and update.
	 */
	private static void update(String sql, Object... values) throws SQLException {
		try (Connection connection = Naming.dataSource.getConnection(); PreparedStatement statement = statement(connection, sql, values)) {
			statement.executeUpdate();
		}
	}

	private static PreparedStatement statement(Connection connection, String sql, Object... values) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		// Binds each value to the next parameter, 1-based, with setObject.
		for (int i = 0; i < values.length; i++) {
			statement.setObject(i + 1, values[i]);
		}
		return statement;
	}
}
