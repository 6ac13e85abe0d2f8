package de.lanritro.integration.engine.debug.impl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalNotification;

import de.lanritro.Copyright;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Small (Thread-safe) cache which is used in
 * context of remote debugging. Documents will be stored in a temporary folder and 
 * deleted automatically after a certain amount of time (see documentStore).
 * 
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class DocumentCache {
	
	/**
	 * Holds metadata and the file path only; the document bytes live solely in the temp file.
	 */
	private class DocumentCacheEntry { 
		private final X4DocumentReference documentReference;
		private final String encoding;
		private final Path tempFilePath;
		
		public DocumentCacheEntry(X4DocumentReference documentReference, X4Document document, File tempFile) {
			this.documentReference = documentReference;
			this.encoding = document.getEncoding();
			this.tempFilePath = tempFile.toPath();
		}
		
		public X4DocumentReference getDocumentReference() {
			return documentReference;
		}
		
		public String getEncoding() {
			return encoding;
		}
		
		public Path getTempFilePath() {
			return tempFilePath;
		}
	}
	
	private static final Logger LOGGER = LoggerFactory.getLogger(DocumentCache.class);
	private static final String FILE_PREFIX = "x4.debug.";
	private static final String FILE_SUFFIX = ".tmp";
	/**
	 * All debug files go into an x4-server subfolder of java.io.tmpdir, the folder that cleanup()
	 * walks.
	 */
	private static final Path TEMP_FOLDER = Paths.get(System.getProperty("java.io.tmpdir")).resolve("x4-server");

	/**
	 * Singleton instance of this class.
	 */
	public static final DocumentCache INSTANCE = new DocumentCache();

	
	/**
	 * Entries expire 20 minutes after being written. Every removal, whether by expiry, replacement
	 * or invalidation, calls deleteTempFile, so the file goes with its entry. Guava removes
	 * expired entries during later cache operations, so a file can outlive its expiry until the
	 * cache is used again.
	 */
	private final Cache<UUID,DocumentCacheEntry> documentStore = CacheBuilder.newBuilder()
																	.expireAfterWrite(20, TimeUnit.MINUTES)
																	.removalListener(this::deleteTempFile)
																	.build();
	

	/**
	 * initializes the document cache
	 */
	private DocumentCache() {
	}

	/**
	 * Deletes remaining debug related temporary files which are located
	 * in the x4-server subfolder.
	 */
	public void cleanup() {
		try {
			if(Files.isDirectory(TEMP_FOLDER)) {
				// Walks subfolders as well and deletes only files named x4.debug.*.tmp; a failure
				// on one file only logs a warning, and the remaining files are still deleted.
				Files.walk(TEMP_FOLDER)
					.filter(this::isDebugTempFile)
					.forEach(p -> {
						try {
							Files.deleteIfExists(p);
						} catch (IOException e1) {
							LOGGER.warn("Could not delete temporary debug file \"" + p + "\".");
						}	
					});
			}
		} catch (IOException e) {
			LOGGER.error("Could not cleanup temporary debug files.", e);
		}
	}

	
	/**
	 * Store a document in a temporary file and get a reference which contains mimetype/encoding and document id.
	 * Actually it is possible that the document will be stored in a cache but at a certain point in time it could
	 * be clear.
	 * @param doc The document which will be stored 
	 * @return a document reference which contains mimetype/encoding and document id or null if
	 * the doc is null or could not be stored.
	 */
	public X4DocumentReference addDocument(X4Document doc) {
		if (doc == null) {
			return null;
		}
		
		UUID documentId = UUID.randomUUID();
		
		try { 
			X4DocumentReference reference = new X4DocumentReference();
			reference.setDocumentId(documentId);
			// A size of -1 marks a document without a byte array.
			reference.setDocumentSizeInBytes(doc.getAsByteArray() == null ? -1 : doc.getAsByteArray().length);
			reference.setMimeType(doc.getMimeType());
			reference.setEncoding(doc.getEncoding());
			
			// The file is written before the entry is stored; on IOException nothing is cached and
			// null is returned.
			documentStore.put(documentId, new DocumentCacheEntry(reference, doc, createTempFile(doc.getAsByteArray())));
				
			return reference;	
		} catch (IOException e) {
			LOGGER.error("Could not create " + FILE_PREFIX + FILE_SUFFIX + " for " + documentId.toString(), e);
		}
		
		return null;
	}
	
	/**
	 * Fetches an {@link X4Document} by a given id. Should always be a document which has been stored before by calling 
	 * the {@link #addDocument(X4Document)} method. Otherwise null will be returned.
	 * 
	 * @param documentId The id of the document 
	 * @return the document or null
	 */
	public X4Document getDocument(UUID documentId) {
		// Returns null for an unknown or expired id, and also when the file is gone or cannot be
		// read.
		return readTempFile(documentId);
	}
	
	private boolean isDebugTempFile(Path path) {
		String fileName = path.getFileName().toString();
		
		return fileName.startsWith(FILE_PREFIX) && fileName.endsWith(FILE_SUFFIX);
	}
	

	private File createTempFile(byte[] bytes) throws IOException {
		Files.createDirectories(TEMP_FOLDER);
		// The JDK inserts a random part between prefix and suffix, for example x4.debug.12345.tmp,
		// which still matches isDebugTempFile. deleteOnExit removes any file left over when the
		// JVM exits.
		File tempFile = File.createTempFile(FILE_PREFIX, FILE_SUFFIX, TEMP_FOLDER.toFile());
		tempFile.deleteOnExit();
		if (bytes != null) {
			Files.write(tempFile.toPath(), bytes);
		}
		return tempFile;
	}

	private X4Document readTempFile(UUID documentId) {
		DocumentCacheEntry metadata = documentStore.getIfPresent(documentId);

		// The file can vanish while its entry is still live, for example after cleanup(); the
		// document is then treated as absent.
		if(metadata != null && Files.exists(metadata.getTempFilePath())) {
			try {
				return X4DocumentFactory.createX4Document(
						Files.readAllBytes(metadata.getTempFilePath()), 
						metadata.getEncoding(), 
						metadata.getDocumentReference().getMimeType());
			} catch (IOException e) {
				LOGGER.warn("Could not read " + FILE_PREFIX + FILE_SUFFIX + " of " + documentId, e);
			}
		}

		return null;
	}

	private void deleteTempFile(RemovalNotification<UUID, DocumentCacheEntry> entry) {
		try {
			Files.deleteIfExists(entry.getValue().tempFilePath);
		} catch (IOException e) {
			LOGGER.warn("Could not delete temporary debug file \"" + entry.getValue().tempFilePath + "\".");
		}		
	}

}
