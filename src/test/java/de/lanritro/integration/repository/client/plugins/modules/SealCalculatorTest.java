/*
 * Runs SealCalculator.main on a two-entry zip that module() writes into the JUnit temp folder,
 * then opens the resulting .sealed file with zip4j. The first test checks the entry list, that
 * checkSeal accepts the output and refuses the original, and that an entry added later breaks the
 * seal. The second test passes a module name and a password, checks the extra marker entry and the
 * encryption, decrypts one entry, and expects a name without a password to be refused.
 */
package de.lanritro.integration.repository.client.plugins.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SealCalculator.main seals a module zip: it writes &lt;zip&gt;.sealed with the SHA-1 seal over all entries
 * in META-INF/seal.x4; with a module name and password the entries are AES-encrypted first and the module is marked
 * by META-INF/&lt;name&gt;.module.
 */
class SealCalculatorTest {

	/**
	 * checkSeal takes a logger, and this one receives its messages.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(SealCalculatorTest.class);

	/**
	 * A fresh folder for each test, so each call of module() starts from an empty directory.
	 */
	@TempDir
	Path folder;

	@Test
	void sealsAModuleZipSoThatTheSealMatchesItsContentOnly() throws Exception {
		Path zip = module();

		SealCalculator.main(new String[] { zip.toString() });

		ZipFile sealed = new ZipFile(zip + ".sealed");
		// The original entries keep their order, and the seal entry comes last.
		assertEquals(List.of("a.wrf", "d/b.xsl", "META-INF/seal.x4"), names(sealed));
		assertTrue(SealCalculator.checkSeal(sealed, LOGGER));
		// The original zip has no META-INF/seal.x4, so the check fails.
		assertFalse(SealCalculator.checkSeal(new ZipFile(zip.toString()), LOGGER)); // no seal
		// a file added after sealing breaks the seal
		ZipParameters added = new ZipParameters();
		added.setSourceExternalStream(true);
		added.setFileNameInZip("c.wrf");
		// addStream writes the extra entry into the .sealed file on disk. A fresh ZipFile below
		// then reads the file as it is now.
		sealed.addStream(new ByteArrayInputStream("x".getBytes(StandardCharsets.UTF_8)), added);
		assertFalse(SealCalculator.checkSeal(new ZipFile(zip + ".sealed"), LOGGER));
	}

	@Test
	void withModuleNameAndPasswordTheEntriesAreEncryptedAndSealed() throws Exception {
		Path zip = module();

		SealCalculator.main(new String[] { zip.toString(), "orders", "secret" });

		ZipFile sealed = new ZipFile(zip + ".sealed");
		// The marker is named after the module argument "orders" and sits before the seal entry.
		assertEquals(List.of("a.wrf", "d/b.xsl", "META-INF/orders.module", "META-INF/seal.x4"), names(sealed));
		// The seal checks out without a password being set, although the entries are encrypted.
		assertTrue(SealCalculator.checkSeal(sealed, LOGGER));
		FileHeader process = sealed.getFileHeader("a.wrf");
		assertTrue(process.isEncrypted());
		// Reading the content of an encrypted entry needs the password that was given to main.
		sealed.setPassword("secret");
		try (InputStream in = sealed.getInputStream(process)) {
			assertEquals("<Workflow/>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		// A module name without a password throws before anything is sealed. This runs against the
		// same module.zip.
		assertThrows(IllegalArgumentException.class, () -> SealCalculator.main(new String[] { zip.toString(), "orders" }));
	}

	private Path module() throws Exception {
		Path zip = folder.resolve("module.zip");
		// Resources close in reverse order, so the ZipOutputStream writes its central directory
		// before the file stream closes and before the path is returned.
		try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream entries = new ZipOutputStream(out)) {
			entries.putNextEntry(new ZipEntry("a.wrf"));
			entries.write("<Workflow/>".getBytes(StandardCharsets.UTF_8));
			entries.putNextEntry(new ZipEntry("d/b.xsl"));
			entries.write("<xsl/>".getBytes(StandardCharsets.UTF_8));
		}
		return zip;
	}

	@SuppressWarnings("unchecked")
	private static List<String> names(ZipFile zip) throws Exception {
		// getFileHeaders returns a raw List, hence the cast and the suppressed warning.
		return ((List<FileHeader>) zip.getFileHeaders()).stream().map(FileHeader::getFileName).collect(Collectors.toList());
	}
}
