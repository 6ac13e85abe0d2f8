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
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Stream;

/**
 * A repository folder with a numeric name above 0 (only such repositories get rows and process
 * ids in the IF table) below the configured repository root, holding project "P"; removed again
 * by close(). Process files are written through the repository, so its listeners hear of them.
 */
public final class ProcessTestRepository implements AutoCloseable {

	public final String name = String.valueOf(ThreadLocalRandom.current().nextLong(700_000_000L, 800_000_000L));
	private final Path folder;

	public ProcessTestRepository() throws IOException {
		folder = new FileSystemAccess<>(X4dbRelativeFilePath.class).getWorkingDirectory().resolve(name);
		Files.createDirectories(folder.resolve("P"));
	}

	/** Writes P/&lt;file&gt; and returns its process URL "&lt;repository&gt;/P/&lt;file&gt;". */
	public String write(String file, String content) {
		RepositoryPath path = new RepositoryPath(name, "P", false, file);
		RepositoryRegistry.getInstance().getRepository(name).write(path, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
		return name + "/P/" + file;
	}

	/**
	 * Start (0) -&gt; module (1) -&gt; Stop (2); toWork are extra attributes of the transition's To
	 * of action 1, loop adds a transition from action 1 back to itself (the run then only ends
	 * when it is stopped).
	 */
	public static String workflow(String rootAttributes, String module, String toWork, boolean loop) {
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
			paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
