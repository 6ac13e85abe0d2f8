/*
 * Turns a password into a self-contained Base64 string and back, using one process-wide AES key
 * and a fresh random IV per call. decryptPassword reads the layout written by encryptPassword, the
 * first 12 bytes as IV and the rest as cipher text with tag. It reports any mismatch as an empty
 * result rather than an exception.
 */
package de.lanritro.integration.engine.placeholder;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Optional;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the values of password placeholders for storage. AES/GCM with a fixed key of the
 * server; a stored value is Base64 of a random 12-byte IV followed by the cipher text and tag.
 * GCM authenticates the value, so text that was not written by encryptPassword is not decrypted.
 */
public final class CipherUtils {

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_LENGTH_BITS = 128;

	/**
	 * The key is the first 16 bytes of a SHA-256 digest of a constant text, so it is the same in
	 * every run and values stored earlier remain decryptable.
	 */
	private static final SecretKeySpec KEY = new SecretKeySpec(
			Arrays.copyOf(sha256("de.lanritro.integration.engine.placeholder.CipherUtils"), 16), "AES");
	private static final SecureRandom RANDOM = new SecureRandom();

	private CipherUtils() {
	}

	public static String encryptPassword(final String password) {
		final byte[] iv = new byte[IV_LENGTH];
		// A new IV per call gives the same password a different stored value each time, so stored
		// values cannot be compared for equality.
		RANDOM.nextBytes(iv);
		try {
			final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
			final byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));

			// Layout example: "abc" gives 3 cipher bytes plus a 16-byte tag, so 12 + 19 = 31
			// bytes, which Base64 encodes as 44 characters.
			final byte[] stored = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, stored, IV_LENGTH, encrypted.length);
			return Base64.getEncoder().encodeToString(stored);
		} catch (final GeneralSecurityException e) {
			// AES/GCM is available on every Java platform.
			throw new IllegalStateException("Could not encrypt password.", e);
		}
	}

	/**
	 * @return the password, or empty if the value is no password encrypted by encryptPassword
	 */
	public static Optional<String> decryptPassword(final String encrypted) {
		try {
			final byte[] stored = Base64.getDecoder().decode(encrypted);
			final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// Input shorter than 12 bytes makes GCMParameterSpec throw IllegalArgumentException,
			// and invalid Base64 does the same, so both end in the empty result.
			cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(TAG_LENGTH_BITS, stored, 0, IV_LENGTH));
			final byte[] decrypted = cipher.doFinal(stored, IV_LENGTH, stored.length - IV_LENGTH);
			return Optional.of(new String(decrypted, StandardCharsets.UTF_8));
		} catch (final GeneralSecurityException | IllegalArgumentException e) {
			return Optional.empty();
		}
	}

	private static byte[] sha256(final String text) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (final GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
