package de.lanritro.integration.engine.placeholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.adapter.placeholder.PlaceholderUtils;
import de.lanritro.integration.engine.placeholder.PlaceholderStorage.Placeholder;
import de.lanritro.integration.util.config.X4ConfigFactory;

import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A stored placeholder group in the properties storage, created from its configuration the way
 * PlaceholderStorageFactory creates the storage that X4config.xml names (/x4/placeholder/storage).
 */
class PropertiesPlaceholderStorageTest {

	@TempDir
	Path directory;

	@Test
	void groupWithEncryptedPasswordIsStoredAndReadBack() throws Exception {
		new PlaceholderStorageService(storage()).addKeys(Map.of("db",
				Set.of(new Placeholder("user", "admin"), new Placeholder("password", "s3cret", true), new Placeholder("port", 5432),
						new Placeholder("old.password", "text"))));

		// on disk: one file per group, the type as suffix, the password encrypted
		String file = Files.readString(directory.resolve("db.properties"), StandardCharsets.ISO_8859_1);
		assertTrue(file.contains("port.integer=5432"));
		assertTrue(file.contains("password.password="));
		assertFalse(file.contains("s3cret"));
		// a stored password that does not decrypt is read as a plain string
		Files.writeString(directory.resolve("other.properties"), "token.password=plain\n");

		// a new service loads all groups from the storage
		PlaceholderStorageService service = new PlaceholderStorageService(storage());
		Map<String, Placeholder> db = byKey(service.getAll().get("db"));
		assertEquals("s3cret", db.get("password").value);
		assertEquals(Placeholder.Type.Password, db.get("password").type);
		assertEquals(Placeholder.Type.Integer, db.get("port").type);
		// a string whose key ends in a type name keeps its key and type
		assertEquals(Placeholder.Type.String, db.get("old.password").type);
		assertEquals("text", db.get("old.password").value);
		Placeholder token = byKey(service.getAll().get("other")).get("token");
		assertEquals("plain", token.value);
		assertEquals(Placeholder.Type.String, token.type);
		// as process placeholders
		assertEquals("s3cret", PlaceholderUtils.toParameterMap(service.getAll()).get("PARAM_db_password"));
	}

	@Test
	void placeholdersOfLargeDecimalsAndOfInstantsAreValidAndReadBack() throws Exception {
		Placeholder big = new Placeholder("big", 1e7);
		Placeholder day = new Placeholder("day", Instant.parse("2024-05-01T10:15:30Z"));
		assertEquals("10000000", big.value);
		assertEquals("2024-05-01", day.value);

		PlaceholderStorage storage = storage();
		storage.addKeys(Map.of("values", Set.of(big, day)));
		Map<String, Placeholder> values = byKey(storage.getAll().get("values"));
		assertEquals(Placeholder.Type.Decimal, values.get("big").type);
		assertEquals(Placeholder.Type.Date, values.get("day").type);
		assertEquals("2024-05-01", values.get("day").value);
	}

	@Test
	void aFailedChangeOfAGroupDoesNotBlockTheNextWriter() throws Exception {
		PlaceholderStorage storage = storage();
		Files.writeString(directory.resolve("db.properties"), "host=\\u00zz\n", StandardCharsets.ISO_8859_1);

		assertThrows(IllegalArgumentException.class, () -> storage.addKeys(Map.of("db", Set.of(new Placeholder("port", 5432)))));
		// another thread, so the lock is not simply re-entered
		assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> storage.replaceGroups(Map.of("db", Set.of(new Placeholder("port", 5432)))));
		assertTrue(Files.readString(directory.resolve("db.properties"), StandardCharsets.ISO_8859_1).contains("port.integer=5432"));

		// a group file that cannot be written fails the change, which then is neither cached nor announced
		PlaceholderStorageService service = new PlaceholderStorageService(storage);
		Files.createDirectory(directory.resolve("locked.properties"));
		assertThrows(UncheckedIOException.class, () -> service.addKeys(Map.of("locked", Set.of(new Placeholder("port", 5432)))));
		assertTrue(service.getAll(Set.of("locked")).get("locked").isEmpty());
	}

	private PlaceholderStorage storage() throws Exception {
		Element config = DocumentHelper.createElement("config");
		config.addElement("path").setText(directory.toString());
		return X4ConfigFactory.createInstanceWithXmlConfiguration(
				X4ConfigFactory.locateClass(PropertiesPlaceholderStorage.class.getName(), PlaceholderStorage.class), Optional.of(config));
	}

	private static Map<String, Placeholder> byKey(Set<Placeholder> group) {
		return group.stream().collect(Collectors.toMap(p -> p.key, Function.identity()));
	}
}
