/*
 * Tests the logging and observation hooks by giving each one a recorder: a local HTTP server, a
 * log4j appender, a tech logging class named in logging.config, the profiling service, or a debug
 * handler. Each test then fires events or runs a process and compares what was recorded with an
 * exact expected list. Configuration files are written under x4db:/0 through ServerConfiguration
 * and listed in created so that teardown deletes them. Global state, such as the trace settings,
 * LogConfigReader's extension field and the default debug handler, is reset in finally blocks so
 * later tests do not see it.
 */
package de.lanritro.integration.logging;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.engine.X4engineFactory;
import de.lanritro.integration.engine.debug.impl.DebugHandler;
import de.lanritro.integration.engine.debug.impl.DebugResultCallback;
import de.lanritro.integration.engine.debug.impl.ProcessCallstack;
import de.lanritro.integration.logging.events.BasicEvent;
import de.lanritro.integration.logging.events.support.EventDispatch;
import de.lanritro.integration.logging.events.support.XmlBasedFactory;
import de.lanritro.integration.logging.integrated.BasicElasticsearchLogger;
import de.lanritro.integration.logging.integrated.ElasticsearchLogger;
import de.lanritro.integration.logging.integrated.Log;
import de.lanritro.integration.logging.integrated.LogConfigReader;
import de.lanritro.integration.logging.integrated.filter.EventTypeFilter;
import de.lanritro.integration.logging.integrated.savepoints.FileSavepoints;
import de.lanritro.integration.logging.integrated.savepoints.SavepointInfo;
import de.lanritro.integration.server.ProcessTestRepository;
import de.lanritro.integration.server.api.Result;
import de.lanritro.integration.server.iXserv;
import de.lanritro.integration.server.license.TestLicense;
import de.lanritro.integration.server.services.jmx.X4Management;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.x4.server.project.repository.FileSystemAccess;
import de.lanritro.x4.server.project.repository.ServerConfiguration;
import de.lanritro.x4.server.project.repository.internal.beans.RepositoryRelativeFilePath;
import de.lanritro.x4.server.project.repository.internal.beans.X4dbRelativeFilePath;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The logging and observation hooks, configured the way the server reads them: event handlers
 * and filters from x4db:/0/logging.config (read as iXserv.startLogging reads it at boot), the trace
 * log from x4db:/0/tracelog.xml (X4Management.reloadTraceLogSettings), the tech logging class of
 * logging.config (LogConfigReader), the profiling service found by ServiceLoader and the engine's
 * default debug handler, each seen from a process run behind the licence gate.
 */
class LoggingHooksTest {

	/**
	 * Files written under x4db:/0; teardown deletes each with deleteIfExists, so one a test has
	 * already deleted does no harm.
	 */
	private final List<String> created = new ArrayList<>();
	private ProcessTestRepository repository;

	@BeforeEach
	void createRepositoryAndInstallLicence() throws Exception {
		repository = new ProcessTestRepository();
		// the server boots (and loads its licence state) before the test's licence goes in
		assertNotNull(iXserv.INSTANCE.pTable);
		TestLicense.install();
	}

	@AfterEach
	void removeFilesAndLicence() throws Exception {
		TestLicense.remove();
		repository.close();
		for (String file : created) {
			Files.deleteIfExists(repositoryZero().resolve(file));
		}
	}

	private static Path repositoryZero() {
		// The "0" folder of the x4db working directory, where teardown expects the files that
		// writeConfiguration wrote.
		return new FileSystemAccess<>(X4dbRelativeFilePath.class).getWorkingDirectory().resolve("0");
	}

	/** Writes x4db:/0/&lt;file&gt; through the server configuration; removed after the test. */
	private void writeConfiguration(String file, String content) {
		// Recorded before the write, so a file whose write fails part way is still removed.
		created.add(file);
		ServerConfiguration.INSTANCE.write(new RepositoryRelativeFilePath(file), new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
	}

	private Result run(String process) throws Exception {
		// The input "<in/>" is what the trace and debug tests look for in the results.
		return iXserv.INSTANCE.executeWorkflow(repository.name, process, new HashMap<>(), "<in/>");
	}

	@Test
	void elasticsearchLoggerOfLoggingConfigPostsTheEventsItsFiltersLetThroughAsUtf8Json() throws Exception {
		List<String> requests = new CopyOnWriteArrayList<>();
		List<String> bulkContentTypes = new CopyOnWriteArrayList<>();
		// A queue lets the test wait for a bulk with a timeout rather than sleeping a fixed time.
		BlockingQueue<String> bulks = new LinkedBlockingQueue<>();
		// Port 0 lets the system pick a free port, which the config reads back through
		// getAddress().getPort(); the server binds only to loopback.
		HttpServer elasticsearch = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Records method and path of every request, plus the body and Content-Type of each /_bulk.
		// It answers 200 with length -1, meaning no body.
		elasticsearch.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
			if (exchange.getRequestURI().getPath().equals("/_bulk")) {
				bulkContentTypes.add(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
				bulks.add(body);
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		elasticsearch.start();
		try {
			// One handler with two filters, an include of H21* and an exclude of H21Dropped. Of
			// the three events below only H21Kept passes: Other is not included and H21Dropped is
			// excluded.
			String filter = "<EventFilter class=\"" + EventTypeFilter.class.getName() + "\">";
			writeConfiguration("logging.config", "<logging><EventHandler class=\"" + ElasticsearchLogger.class.getName()
					+ "\" url=\"http://127.0.0.1:" + elasticsearch.getAddress().getPort() + "\" index=\"h21-%{+yyyy.MM.dd}\">"
					+ filter + "<Includes><Include>H21*</Include></Includes></EventFilter>"
					+ filter + "<Excludes><Exclude>H21Dropped</Exclude></Excludes></EventFilter>"
					+ "</EventHandler></logging>");
			try (InputStream in = ServerConfiguration.INSTANCE.read(new RepositoryRelativeFilePath("logging.config"))) {
				EventDispatch.addHandlers(XmlBasedFactory.createFrom(in, Optional.of(MethodHandles.lookup())));
			}

			EventDispatch.fireEvent(new BasicEvent("H21Dropped"));
			EventDispatch.fireEvent(new BasicEvent("Other"));
			EventDispatch.fireEvent(new BasicEvent("H21Kept"));

			// the first bulk holds the one event both filters let through, indexed by today's date
			String bulk = bulks.poll(10, TimeUnit.SECONDS);
			assertNotNull(bulk);
			// One bulk holds pairs of lines, an action line and a document line, so one event
			// gives exactly two.
			String[] lines = bulk.split("\n");
			assertEquals(2, lines.length, bulk);
			// %{+yyyy.MM.dd} in the index expands to the current date in that format, so the test
			// builds the expected name with the same pattern.
			String index = "h21-" + LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy.MM.dd"));
			assertEquals("{\"index\":{\"_index\":\"" + index + "\", \"_type\":\"H21Kept\"}}", lines[0]);
			assertTrue(lines[1].contains("\"eventType\":\"H21Kept\""), lines[1]);
			// the index template was put before
			assertEquals(List.of("PUT /_template/h21-*", "POST /_bulk"), requests);

			// a type beyond ASCII arrives intact: each bulk is JSON in UTF-8
			EventDispatch.fireEvent(new BasicEvent("H21Gr\u00fc\u00dfe"));
			String utf8 = bulks.poll(10, TimeUnit.SECONDS);
			assertNotNull(utf8);
			assertTrue(utf8.contains("\"_type\":\"H21Gr\u00fc\u00dfe\""), utf8);
			// The first bulk's Content-Type was recorded too, so both bulks declare UTF-8.
			assertEquals(List.of("application/json; charset=UTF-8", "application/json; charset=UTF-8"), bulkContentTypes);
		} finally {
			// Stopped in finally so the port is freed even when an assertion fails.
			elasticsearch.stop(0);
		}
	}

	@Test
	void elasticsearchIndexMayHoldTwoDatePlaceholders() {
		Element config = DocumentHelper.createElement("EventHandler");
		config.addAttribute("index", "x4-%{+yyyy}-%{+MM}");

		// The anonymous subclass supplies submitEvent and sends nothing; the test only checks that
		// an index with two date placeholders does not throw.
		assertDoesNotThrow(() -> new BasicElasticsearchLogger(config) {
			@Override
			protected void submitEvent(BasicEvent event) {
			}
		});
	}

	@Test
	void traceLogWritesTheActionsOfTheIncludedProcessesAsReloaded() throws Exception {
		List<String> trace = new CopyOnWriteArrayList<>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				trace.add(event.getRenderedMessage());
			}

			@Override
			public void close() {
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}
		};
		// log4j loggers are global, so the appender is removed again in finally.
		Logger.getLogger("x4.log.trace").addAppender(appender);
		X4Management management = new X4Management();
		try {
			// Two identical processes; only traced.wrf matches the include pattern name/P/trace*.
			repository.write("traced.wrf", ProcessTestRepository.workflow("", "Dummy", "", false));
			repository.write("other.wrf", ProcessTestRepository.workflow("", "Dummy", "", false));
			writeConfiguration("tracelog.xml", "<TraceLog result=\"true\"><Includes><Include>" + repository.name
					+ "/P/trace*</Include></Includes></TraceLog>");
			management.reloadTraceLogSettings();

			run("P/traced.wrf");
			run("P/other.wrf");

			String process = "[StartProcess:" + repository.name + "/P/traced.wrf] [Process:" + repository.name + "/P/traced.wrf]";
			// The instance id changes from run to run, so it is stripped; the pattern also allows
			// negative ids.
			List<String> lines = trace.stream().map(l -> l.replaceFirst("^\\[InstanceId:-?\\d+\\] ", "")).collect(Collectors.toList());
			// Start and the Dummy action of the included process (Stop writes no trace line)
			assertEquals(List.of(process + " [ActionId:0] [Status:1] [Result:<in/>]", process + " [ActionId:1] [Status:1] [Result:<in/>]"),
					lines);

			// without the file, a reload traces nothing
			Files.delete(repositoryZero().resolve("tracelog.xml"));
			management.reloadTraceLogSettings();
			run("P/traced.wrf");
			// Still 2: the rerun after the reload added no line.
			assertEquals(2, trace.size());
		} finally {
			Logger.getLogger("x4.log.trace").removeAppender(appender);
			Files.deleteIfExists(repositoryZero().resolve("tracelog.xml"));
			// Reloaded once more without the file, so later tests run with no trace settings.
			management.reloadTraceLogSettings();
		}
	}

	@Test
	void techLoggingClassOfLoggingConfigHearsTheSavepointOfARun() throws Exception {
		Path savepoints = FileSavepoints.configuredFolder();
		// The savepoint folder is deleted at the end only if this test created it.
		boolean savepointsExisted = Files.exists(savepoints);
		writeConfiguration("logging.config", "<logging><tech>" + RecordingTechLogging.class.getName() + "</tech></logging>");
		// Clears the cached extension, so the logging.config just written is read again.
		forgetLoggingExtension();
		// Both lists are static and may hold calls from earlier runs.
		RecordingTechLogging.CALLS.clear();
		RecordingTechLogging.SAVEPOINTS.clear();
		try {
			// The Dummy action of this workflow carries savepoint="STOP".
			repository.write("save.wrf", ProcessTestRepository.workflow("", "Dummy", "savepoint=\"STOP\"", false));

			run("P/save.wrf");

			// the engine sends the tech logging only the savepoints it stores
			assertEquals(List.of("savepointCreated " + repository.name + "/P/save.wrf"), RecordingTechLogging.CALLS);
			SavepointInfo info = RecordingTechLogging.SAVEPOINTS.get(0);
			assertEquals("work", info.getNextAction().getLabel());
			// The savepoint the tech logging heard is stored where Log finds it by id; it is
			// removed so it does not stay in the folder.
			assertNotNull(Log.retrieveSavepointInfo(info.getId()));
			Log.removeSavepoint(info.getId());
		} finally {
			Files.deleteIfExists(repositoryZero().resolve("logging.config"));
			forgetLoggingExtension();
			if (!savepointsExisted) {
				Files.deleteIfExists(savepoints);
			}
		}
	}

	/** LogConfigReader loads the extension once; the test makes it read logging.config again. */
	private static void forgetLoggingExtension() throws ReflectiveOperationException {
		// The field is static, so set takes null as its target, and setAccessible is needed
		// because it is private.
		Field extension = LogConfigReader.class.getDeclaredField("extension");
		extension.setAccessible(true);
		extension.set(null, null);
	}

	@Test
	void profilingServiceHearsTheRunAndEachOfItsSteps() throws Exception {
		repository.write("profiled.wrf", ProcessTestRepository.workflow("", "Dummy", "", false));
		RecordingProfilingService.CALLS.clear();
		// CALLS is static, so it is cleared first; watched is set to this repository during the
		// run and back to "-" after it.
		RecordingProfilingService.watched = repository.name;
		try {
			run("P/profiled.wrf");
		} finally {
			RecordingProfilingService.watched = "-";
		}

		String process = repository.name + "/P/profiled.wrf ";
		// Each action 0 Start, 1 Dummy and 2 Stop is opened and closed with status 1. The process
		// is opened with -1 and closed with status 1 and FINISHED.
		assertEquals(List.of("process " + process + "-1",
				"step " + process + "0 Start", "/step " + process + "0 1",
				"step " + process + "1 Dummy", "/step " + process + "1 1",
				"step " + process + "2 Stop", "/step " + process + "2 1",
				"/process " + process + "-1 1 FINISHED"), RecordingProfilingService.CALLS);
	}

	@Test
	void defaultDebugHandlerIsAskedBeforeEachActionAndToldItsResult() throws Exception {
		repository.write("debugged.wrf", ProcessTestRepository.workflow("", "Dummy", "", false));
		List<String> calls = new CopyOnWriteArrayList<>();
		// handleExecution is called before each action; the callback it returns receives that
		// action's result, and close runs once at the end.
		X4engineFactory.registerDefaultDebugHandler(() -> new DebugHandler() {
			@Override
			public Optional<DebugResultCallback> handleExecution(ProcessCallstack<X4Document> callstack) {
				calls.add("before " + callstack.getProcessPath().toX4dbPathString() + " " + callstack.getActionId());
				// "true" means the result document contains the input "<in/>".
				return Optional.of(result -> calls.add("after " + result.getActionId() + " " + result.getStatus() + " "
						+ result.getDocument().map(X4Document::getAsString).orElse("-").contains("<in/>")));
			}

			@Override
			public void close() {
				calls.add("close");
			}
		});
		try {
			run("P/debugged.wrf");
		} finally {
			// Reset with null in finally, so the handler does not reach later tests.
			X4engineFactory.registerDefaultDebugHandler(null);
		}

		String process = repository.name + "/P/debugged.wrf ";
		// Each action 0, 1 and 2 gives a before/after pair with status 1, and close is called
		// once, after the last action.
		assertEquals(List.of("before " + process + "0", "after 0 1 true", "before " + process + "1", "after 1 1 true",
				"before " + process + "2", "after 2 1 true", "close"), calls);
	}
}
