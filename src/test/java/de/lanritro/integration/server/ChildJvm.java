/*
 * Starts a server main class in a separate JVM that uses a changed copy of the X4config.xml from
 * the class path. The constructor reads that config, lets the caller edit its root, writes the
 * copy to a temp folder, launches java with the same class path and x4.config pointing at the
 * copy, and starts a daemon thread that copies every output line into lines. await polls lines
 * until a condition holds; close kills the child and deletes the folder.
 */
package de.lanritro.integration.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * A program of the server in a JVM of its own, for the tests whose X4config.xml must differ from the
 * shipped one: a copy of the shipped X4config.xml, changed by the test, is handed to it through the
 * system property x4.config; its output lines are collected. close() ends it and deletes the copy.
 */
public final class ChildJvm implements AutoCloseable {

	public final Process process;
	/**
	 * Copy-on-write, because the reader thread appends while the test thread streams over the list
	 * or tests it in await.
	 */
	public final List<String> lines = new CopyOnWriteArrayList<>();
	private final Path folder;

	public ChildJvm(Consumer<Element> configure, String mainClass, String... args) throws Exception {
		folder = Files.createTempDirectory("x4child");
		try {
			// The config is read from the class path root, so the test resources decide which
			// X4config.xml is copied.
			Document config = new SAXReader().read(ChildJvm.class.getResource("/X4config.xml"));
			configure.accept(config.getRootElement());
			Path configFile = folder.resolve("X4config.xml");
			Files.write(configFile, config.asXML().getBytes(StandardCharsets.UTF_8));
			// surefire.test.class.path is used when it is set, otherwise this JVM's
			// java.class.path, so the child sees the same classes.
			String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
			// The child runs the java of this JVM's java.home. The caller's args follow the main
			// class.
			List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
					"--add-opens", "java.base/java.util=ALL-UNNAMED", "--add-opens", "java.base/java.time=ALL-UNNAMED",
					"-Djava.protocol.handler.pkgs=de.lanritro.integration.urlhandlers", "-Dx4.config=" + configFile,
					"-cp", classPath, mainClass));
			command.addAll(Arrays.asList(args));
			process = new ProcessBuilder(command).redirectErrorStream(true).start();
		} catch (Exception | Error e) {
			// A constructor that throws returns no object to close, so the temp folder is deleted
			// here before the failure is rethrown.
			FileUtils.deleteDirectory(folder.toFile());
			throw e;
		}
		BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		// Standard error is merged into standard output, so this one thread drains everything.
		// Without draining, a full pipe can block the child.
		Thread reader = new Thread(() -> output.lines().forEach(lines::add));
		// As a daemon, a reader still blocked on the pipe does not keep the test JVM alive.
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Waits up to 60 s, while the JVM runs, until the condition holds for the output lines; then tells
	 * whether it does.
	 */
	public boolean await(Predicate<List<String>> condition) throws InterruptedException {
		// 600 rounds of 100 ms make 60 s. The loop stops early once the condition holds or the
		// child has exited.
		for (int i = 0; i < 600 && !condition.test(lines) && process.isAlive(); i++) {
			Thread.sleep(100);
		}
		// The condition is tested once more after the loop, so lines read after the child exited
		// still count, and a timeout gives false.
		return condition.test(lines);
	}

	public String output() {
		return String.join("\n", lines);
	}

	/**
	 * Kills the JVM if it still runs, and deletes the configuration's copy.
	 */
	@Override
	public void close() throws Exception {
		// The kill is sent even if the child has already exited. waitFor allows up to 10 s for it
		// to end before its folder is deleted.
		process.destroyForcibly();
		process.waitFor(10, TimeUnit.SECONDS);
		FileUtils.deleteDirectory(folder.toFile());
	}
}
