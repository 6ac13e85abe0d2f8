/*
 * Computes and checks a SHA-1 seal over a zip or jar. Every entry except directories and
 * META-INF/seal.x4 is hashed into a map sorted by name, and the seal is one digest over a fixed
 * header, each hash with its name, and a footer. processJar walks the entries and also picks up
 * any stored seal. checkSeal(ZipFile, Logger) recomputes the seal and compares it with the stored
 * one, while main writes a seal into a copy of the archive, first building an encrypted copy when
 * given a module name and password. One MessageDigest is shared across these steps, so each
 * hashing method resets it before use.
 */
package de.lanritro.integration.repository.client.plugins.modules;

import de.lanritro.Copyright;
import de.lanritro.integration.util.StreamUtil;
import de.lanritro.integration.util.Tupel;
import de.lanritro.integration.util.Tupel2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Raw;
import net.lingala.zip4j.util.Zip4jConstants;

import org.slf4j.Logger;

@Copyright("Copyright by Example Vendor. All rights reserved.")
public class SealCalculator {

	/**
	 * head, sep, lineEnd and tail fix the byte layout hashed by calculateSeal; changing any of
	 * them changes every seal, so archives sealed before the change would no longer verify.
	 */
	private static final byte[] head = "X4 Seal\n====\n".getBytes(StandardCharsets.UTF_8);
	private static final byte[] sep = "\t".getBytes(StandardCharsets.UTF_8);
	private static final byte[] lineEnd = "\n".getBytes(StandardCharsets.UTF_8);
	private static final byte[] tail = "====\n".getBytes(StandardCharsets.UTF_8);
	private static final String FILE_SUFFIX = ".sealed";

	/**
	 * Reads the stream to its end in 4096-byte chunks, closes it and returns the digest, 20 bytes
	 * for SHA-1. md is reset first so that state left in the shared digester does not leak into
	 * this hash.
	 */
	public static byte[] makeHashAndClose(InputStream is, MessageDigest md) throws IOException {
		int count;
		byte[] buffer = new byte[4096];
		md.reset();
		while ((count = is.read(buffer)) != -1) {
			md.update(buffer, 0, count);
		}
		is.close();
		return md.digest();
	}

	/**
	 * Hashes head, then for each entry in key order the raw hash, a tab, the UTF-8 name and a
	 * newline, then tail. Example: entries b.class and a.txt are fed as a.txt first, because a
	 * TreeMap orders String keys naturally, so the seal does not depend on the order of entries in
	 * the archive.
	 */
	public static byte[] calculateSeal(SortedMap<String, byte[]> hashes, MessageDigest md) {
		md.reset();
		md.update(head);
		for (Map.Entry<String, byte[]> entry : hashes.entrySet()) {
			md.update(entry.getValue());
			md.update(sep);
			md.update(entry.getKey().getBytes(StandardCharsets.UTF_8));
			md.update(lineEnd);
		}
		md.update(tail);

		return md.digest();
	}

	/**
	 * A null seal means no META-INF/seal.x4 entry was found, and that always fails; otherwise the
	 * seal is recomputed and compared byte by byte.
	 */
	public static boolean checkSeal(SortedMap<String, byte[]> hashes, MessageDigest md, byte[] seal) {
		if (seal == null) {
			return false;
		}
		return Arrays.equals(seal, calculateSeal(hashes, md));
	}

	/**
	 * SHA-1 is one of the digest algorithms every Java platform must provide, so a missing
	 * algorithm is treated as impossible.
	 */
	public static MessageDigest createDigester() {
		try {
			return MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new AssertionError("SHA-1 has to be supported", e);
		}
	}

	/**
	 * An entry that fails to read is only logged and left out of the map, so the recomputed seal
	 * no longer matches a seal made over the complete archive.
	 */
	public static boolean checkSeal(ZipFile jar, Logger logger) {
		MessageDigest md = createDigester();

		Tupel2<SortedMap<String, byte[]>, byte[]> tupel = processJar(jar, md, logger);
		SortedMap<String, byte[]> fileHashes = tupel.getFirst();
		byte[] seal = tupel.getSecond();

		return checkSeal(fileHashes, md, seal);
	}


	/**
	 * Errors are logged per entry and processing goes on; a failure while listing headers leaves
	 * the map empty. The seal is held in an AtomicReference because the lambda cannot assign a
	 * local variable.
	 */
	private static Tupel2<SortedMap<String, byte[]>, byte[]> processJar(ZipFile zip, MessageDigest md, Logger logger) {
		AtomicReference<byte[]> seal = new AtomicReference<>();
		SortedMap<String, byte[]> fileHashes = new TreeMap<>();

		try {
			getFileHeaders(zip).forEach(entry -> {
				if (entry.isDirectory())
					return;
				try (InputStream is = getChecksumInputStream(entry, zip)) {
					// The seal entry is matched ignoring case and kept out of the hashes, since
					// the seal cannot cover itself.
					if (entry.getFileName().equalsIgnoreCase("META-INF/seal.x4")) {
						seal.set(StreamUtil.readToArray(is));
					} else {
						byte [] h =  makeHashAndClose(is, md);
						fileHashes.put(entry.getFileName(), h);
					}
				} catch (IOException | ZipException e) {
					logger.error("Problems while processing " + entry.getFileName() + " in " + zip.getFile().getName(), e);
				}
			});
		} catch (ZipException e) {
			logger.error("Problems while processing " + zip.getFile().getName(), e);
		}

		return Tupel.of(fileHashes, seal.get());
	}

	/**
	 * Encrypted entries are not decrypted: their stored CRC32 field, turned into four bytes, is
	 * hashed instead. createPasswordProtectedZip fills that field from the first four bytes of the
	 * content's SHA-1, so the seal still changes when the content changes.
	 */
	private static InputStream getChecksumInputStream(FileHeader fileHeader, ZipFile zip) throws ZipException {
		return fileHeader.isEncrypted()
				? new ByteArrayInputStream(Raw.toByteArray((int) fileHeader.getCrc32()))
				: zip.getInputStream(fileHeader);
	}


	/**
	 * With one argument the archive is copied to <name>.sealed and sealed there; with three
	 * (archive, module name, password) an encrypted copy is built under that name first. Any other
	 * count throws IllegalArgumentException after the old .sealed file has been deleted.
	 */
	public static void main(String[] args) throws IOException, ZipException {
		// The old output is removed first because Files.copy fails when the target already exists.
		Files.deleteIfExists(Paths.get(args[0] + FILE_SUFFIX));
		ZipFile jar = null;

		if (args.length == 1) {
			Files.copy(Paths.get(args[0]), Paths.get(args[0] + FILE_SUFFIX));
			jar = new ZipFile(args[0] + FILE_SUFFIX);
		} else if (args.length == 3) {
			jar = createPasswordProtectedZip(new ZipFile(args[0]), args[1], args[2]);
		} else {
			throw new IllegalArgumentException();
		}

		MessageDigest md = createDigester();
		Tupel2<SortedMap<String, byte[]>, byte[]> tupel = processJar(jar, md, null);
		// processJar runs on the output archive, so a seal.x4 already in it is skipped and not
		// hashed.
		byte[] seal = calculateSeal(tupel.getFirst(), md);

		ZipParameters parameters = new ZipParameters();
		parameters.setEncryptFiles(true);
		parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
		parameters.setSourceExternalStream(true);
		parameters.setFileNameInZip("META-INF/seal.x4");
		parameters.setEncryptFiles(false);

		// The seal is stored as raw digest bytes under META-INF/seal.x4, the name processJar looks
		// for.
		try (InputStream is = new ByteArrayInputStream(seal)) {
			jar.addStream(is, parameters);
		}
	}

	/**
	 * Entries whose name contains META-INF anywhere are copied unencrypted and all others are
	 * encrypted with the password, then an empty META-INF/<moduleName>.module entry is added. Each
	 * encrypted entry's content is read twice: once to put the first four bytes of its SHA-1, read
	 * little-endian, into the CRC field, and once to store it.
	 */
	private static ZipFile createPasswordProtectedZip(ZipFile zipFile, String moduleName, String password) throws ZipException, IOException {
		ZipFile newZipFile = new ZipFile(zipFile.getFile().getAbsolutePath() + FILE_SUFFIX);

		ZipParameters metaInfParameters = new ZipParameters();
		metaInfParameters.setSourceExternalStream(true);

		List<FileHeader> headers = getFileHeaders(zipFile);
		for (FileHeader fileHeader : headers) {
			if (fileHeader.getFileName().contains("META-INF")) {
				// metaInfParameters is shared, so only the entry name changes from one entry to
				// the next.
				metaInfParameters.setFileNameInZip(fileHeader.getFileName());
				newZipFile.addStream(zipFile.getInputStream(fileHeader), metaInfParameters);
			} else {
				ZipParameters parameters = createZipParameters(password);
				parameters.setSourceFileCRC(Raw.readIntLittleEndian(makeHashAndClose(zipFile.getInputStream(fileHeader), createDigester()), 0));
				parameters.setFileNameInZip(fileHeader.getFileName());
				newZipFile.addStream(zipFile.getInputStream(fileHeader), parameters);
			}
		}

		metaInfParameters.setFileNameInZip("META-INF/" + moduleName + ".module");
		newZipFile.addStream(new ByteArrayInputStream(new byte[]{}), metaInfParameters);

		return newZipFile;
	}

	/**
	 * zip4j returns an untyped list; elements that are not FileHeader are dropped and the rest are
	 * cast.
	 */
	private static List<FileHeader> getFileHeaders(final ZipFile zipFile) throws ZipException {
		return Stream.of(zipFile.getFileHeaders().toArray())
				.filter(FileHeader.class::isInstance)
				.map(FileHeader.class::cast)
				.collect(Collectors.toList());
	}

	/**
	 * A fresh object is built for each encrypted entry because the caller sets a CRC and a name on
	 * it for that entry.
	 */
	private static ZipParameters createZipParameters(String password) {
		ZipParameters parameters = new ZipParameters();
		parameters.setEncryptFiles(true);
		parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
		parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
		parameters.setPassword(password.toCharArray());
		parameters.setSourceExternalStream(true);

		return parameters;
	}

}
