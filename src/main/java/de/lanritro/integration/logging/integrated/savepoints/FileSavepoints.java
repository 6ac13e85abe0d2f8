/*
 * Stores, reads, lists and removes savepoints as files in one folder. store assigns a random id,
 * writes the info and the data to a temporary file and renames it atomically. retrieve reads both
 * objects back, while retrieveInfo and listAll read only the first. Every id passes through
 * fileOf, which maps names outside the allowed pattern to null. Every I/O failure is logged and
 * turned into null, an empty list or a no-op instead of an exception.
 */
package de.lanritro.integration.logging.integrated.savepoints;

import de.lanritro.Copyright;
import de.lanritro.integration.util.config.X4ConfigFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps each savepoint in one file "&lt;id&gt;.savepoint" of a folder. The file holds two
 * Java-serialized objects: first the savepoint without data (a BasicSavepoint with empty data,
 * so listing reads only this), then the serialized engine as byte[].
 * <p>
 * The folder is x4.savepoints.path of X4config.xml; without it "0/.savepoints" below the repository
 * root (x4.xstore.repositoryPath, else user.dir): inside the server configuration "0", as a folder
 * of the root itself would be taken for a repository.
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class FileSavepoints implements IntegratedSavepoints {

	private static final Logger LOGGER = LoggerFactory.getLogger(FileSavepoints.class);

	static final String SUFFIX = ".savepoint";

	/** Ids are made by SavepointId.random(); other names (e.g. with path separators) are never files here. */
	private static final Pattern VALID_ID = Pattern.compile("[A-Za-z0-9\\-]+");

	/**
	 * Used as the data of the info object, so the first object stays small and listing never loads
	 * engine bytes.
	 */
	private static final byte[] NO_DATA = new byte[0];

	private final Path folder;

	public FileSavepoints(Path folder) {
		this.folder = folder;
	}

	/** The folder named by the server configuration (see class comment). */
	public static Path configuredFolder() {
		String path = X4ConfigFactory.get().getValue("x4.savepoints.path");
		// A blank path counts as unset; for example, " " falls through to the repository root.
		if (path != null && !path.trim().isEmpty()) {
			return Paths.get(path.trim());
		}
		String root = X4ConfigFactory.get().getValue("x4.xstore.repositoryPath");
		// For example, a root of /srv/app gives /srv/app/0/.savepoints.
		return Paths.get(root != null ? root : System.getProperty("user.dir")).resolve("0").resolve(".savepoints");
	}

	public Path getFolder() {
		return folder;
	}

	@Override
	public SavepointId store(Savepoint savepoint) {
		// Any id the savepoint already has is ignored and a fresh id is always used, so storing
		// the same savepoint twice gives two files.
		SavepointId id = SavepointId.random();
		try (InputStream data = savepoint.getData()) {
			// The whole engine is buffered in memory before the file is opened, so a failing data
			// stream leaves no file behind.
			byte[] bytes = IOUtils.toByteArray(data);
			Files.createDirectories(folder);
			// Written under a temporary name first, so a listing never reads a half-written file.
			Path tmp = folder.resolve(id + ".tmp");
			try (OutputStream os = Files.newOutputStream(tmp); ObjectOutputStream out = new ObjectOutputStream(os)) {
				// The info is written first, with the new id and empty data; the order matters
				// because readInfo reads only this first object.
				out.writeObject(new BasicSavepoint(id, savepoint, NO_DATA));
				out.writeObject(bytes);
			}
			// The rename gives the file its .savepoint suffix; until then listAll skips it because
			// its name ends in .tmp.
			Files.move(tmp, fileOf(id), StandardCopyOption.ATOMIC_MOVE);
			return id;
		} catch (IOException | RuntimeException e) {
			LOGGER.error("Could not store savepoint in " + folder, e);
			return null;
		}
	}

	@Override
	public Savepoint retrieve(SavepointId id) {
		Path file = fileOf(id);
		if (file == null || !Files.isRegularFile(file)) {
			return null;
		}
		try (InputStream is = Files.newInputStream(file); ObjectInputStream in = new ObjectInputStream(is)) {
			// The info object is rebuilt with the requested id and the data that was read, rather
			// than returned as stored.
			SavepointInfo info = (SavepointInfo) in.readObject();
			byte[] data = (byte[]) in.readObject();
			return new BasicSavepoint(id, info, data);
		} catch (IOException | ClassNotFoundException | RuntimeException e) {
			LOGGER.error("Could not read savepoint " + file, e);
			return null;
		}
	}

	@Override
	public SavepointInfo retrieveInfo(SavepointId id) {
		Path file = fileOf(id);
		if (file == null || !Files.isRegularFile(file)) {
			return null;
		}
		return readInfo(file);
	}

	@Override
	public List<SavepointInfo> listAll() {
		if (!Files.isDirectory(folder)) {
			return new ArrayList<>();
		}
		try (Stream<Path> files = Files.list(folder)) {
			// Only files with the suffix are read, unreadable ones are dropped, and the rest come
			// oldest first by timestamp.
			return files.filter(f -> f.getFileName().toString().endsWith(SUFFIX))
					.map(this::readInfo)
					.filter(i -> i != null)
					.sorted(Comparator.comparingLong(SavepointInfo::getTimestamp))
					.collect(Collectors.toList());
		} catch (IOException e) {
			LOGGER.error("Could not list savepoints in " + folder, e);
			return new ArrayList<>();
		}
	}

	@Override
	public void remove(SavepointId id) {
		Path file = fileOf(id);
		if (file == null) {
			return;
		}
		try {
			// An unknown id, or a file that is already gone, is not treated as an error.
			Files.deleteIfExists(file);
		} catch (IOException e) {
			LOGGER.error("Could not remove savepoint " + file, e);
		}
	}

	/** Null for an id that cannot name a savepoint file. */
	private Path fileOf(SavepointId id) {
		String name = id.toString();
		// A UUID string matches, while "../x" does not and yields null, which callers treat as an
		// absent savepoint.
		return VALID_ID.matcher(name).matches() ? folder.resolve(name + SUFFIX) : null;
	}

	/** Reads only the first object of the file, not the engine data. Null when it cannot be read. */
	private SavepointInfo readInfo(Path file) {
		try (InputStream is = Files.newInputStream(file); ObjectInputStream in = new ObjectInputStream(is)) {
			// Stops after the first object, so the engine bytes are never deserialized here.
			return (SavepointInfo) in.readObject();
		} catch (IOException | ClassNotFoundException | RuntimeException e) {
			LOGGER.warn("Could not read savepoint " + file, e);
			return null;
		}
	}
}
