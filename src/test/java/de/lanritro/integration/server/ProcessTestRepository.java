/*
 * Builds throwaway repositories for server tests. The constructor makes a folder with a random
 * numeric name, and its project folder P, in the repository working directory. write stores a file
 * through the repository that RepositoryRegistry returns for that name. process, action and
 * workflow only assemble Workflow XML strings for write to store. close walks the folder and
 * deletes everything below it, so tests open the repository in try-with-resources and never reuse
 * it after close.
 */
package de.lanritro.integration.server;

import de.lanritro.x4.server.project.repository.FileSystemAccess;
import de.lanritro.x4.server.project.repository.RepositoryRegistry;
import de.lanritro.x4.server.project.repository.internal.beans.X4dbRelativeFilePath;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Stream;

/**
 * A repository folder with a numeric name above 0 (only such repositories get rows and process
 * ids in the IF table) below the configured repository root, holding project "P"; removed again
 * by close(). Process files are written through the repository, so its listeners hear of them.
 */
public final class ProcessTestRepository implements AutoCloseable {

	/**
	 * nextLong excludes its upper bound, so the name is always a nine-digit number from 700000000
	 * to 799999999, and so above 0.
	 */
	public final String name = String.valueOf(ThreadLocalRandom.current().nextLong(700_000_000L, 800_000_000L));
	public final Path folder;

	public ProcessTestRepository() throws IOException {
		// The folder sits directly in the FileSystemAccess working directory; createDirectories
		// makes the repository folder together with P and does nothing if they already exist.
		folder = new FileSystemAccess<>(X4dbRelativeFilePath.class).getWorkingDirectory().resolve(name);
		Files.createDirectories(folder.resolve("P"));
	}

	/** Writes P/&lt;file&gt; and returns its process URL "&lt;repository&gt;/P/&lt;file&gt;". */
	public String write(String file, String content) {
		RepositoryPath path = new RepositoryPath(name, "P", false, file);
		// Writing through the repository object, not through Files, is what lets the repository's
		// listeners react to the file.
		RepositoryRegistry.getInstance().getRepository(name).write(path, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
		// Example: name 712345678 and file a.wrf give the URL 712345678/P/a.wrf.
		return name + "/P/" + file;
	}

	/** Writes P/p&lt;random&gt;.wrf, a Workflow (stop="true") of the actions and transitions, and returns its path "P/&lt;file&gt;". */
	public String process(String stopOnError, String actions, String transitions) {
		// Eight characters of a random UUID keep several processes in one repository apart, for
		// example p3f2a9c1d.wrf.
		String file = "p" + UUID.randomUUID().toString().substring(0, 8) + ".wrf";
		write(file, "<Workflow stop=\"true\" stopOnError=\"" + stopOnError + "\"><Actions>" + actions + "</Actions><Transitions>"
				+ transitions + "</Transitions></Workflow>");
		return "P/" + file;
	}

	/** An Action of a Workflow, labelled a&lt;id&gt;; parameters: name, value, name, value, ... */
	public static String action(int id, String module, String... parameters) {
		StringBuilder xml = new StringBuilder("<Action id=\"" + id + "\"><Module>" + module + "</Module><Label>a" + id + "</Label><Parameters>");
		// Parameters come as name/value pairs, so the index steps by 2; an odd count makes
		// parameters[p + 1] throw ArrayIndexOutOfBoundsException on the last name.
		for (int p = 0; p < parameters.length; p += 2) {
			// Parameter ids count pairs from 1: the pair at index 0 gets id 1, the pair at index 2
			// gets id 2.
			xml.append("<Parameter id=\"" + (p / 2 + 1) + "\"><name>" + parameters[p] + "</name><value>" + parameters[p + 1]
					+ "</value></Parameter>");
		}
		return xml.append("</Parameters></Action>").toString();
	}

	/**
	 * Start (0) -&gt; module (1) -&gt; Stop (2); toWork are extra attributes of the transition's To
	 * of action 1, loop adds a transition from action 1 back to itself (the run then only ends
	 * when it is stopped).
	 */
	public static String workflow(String rootAttributes, String module, String toWork, boolean loop) {
		// rootAttributes and toWork are spliced in as raw attribute text, so an empty string gives
		// a bare root and To. Action 2 stays in the document even when loop replaces its only
		// incoming transition.
		return "<Workflow " + rootAttributes + "><Actions>"
				+ "<Action id=\"0\"><Module>Start</Module><Label>start</Label><Parameters/></Action>"
				+ "<Action id=\"1\"><Module>" + module + "</Module><Label>work</Label><Parameters/></Action>"
				+ "<Action id=\"2\"><Module>Stop</Module><Label>stop</Label><Parameters/></Action>"
				+ "</Actions><Transitions>"
				+ "<Transition id=\"1\"><From action=\"0\"/><To action=\"1\" " + toWork + "/></Transition>"
				+ (loop ? "<Transition id=\"2\"><From action=\"1\"/><To action=\"1\"/></Transition>"
						: "<Transition id=\"2\"><From action=\"1\"/><To action=\"2\"/></Transition>")
				+ "</Transitions></Workflow>";
	}

	@Override
	public void close() {
		try (Stream<Path> paths = Files.walk(folder)) {
			// Reverse path order puts children before their parents, so each folder is already
			// empty when its own delete runs; the boolean result of delete is not checked.
			paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (IOException e) {
			// close declares no checked exception, so a failing walk surfaces as
			// UncheckedIOException.
			throw new UncheckedIOException(e);
		}
	}
}
