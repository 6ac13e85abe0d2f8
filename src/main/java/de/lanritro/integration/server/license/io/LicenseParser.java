/*
 * Turns a license file into a dom4j Document and then into a License. The bytes are read as UTF-8
 * Base64 text and decoded. unwrap checks them against a length, two SHA-256 digests, a CRC-32 and
 * a length field. unpack then XORs the payload with a fixed pseudo-random byte stream, and the
 * result is parsed as Fast Infoset through a Saxon transformer. Every failure in decoding,
 * checking or unpacking surfaces as InvalidLicenseException, while transformer problems pass
 * through unchanged.
 */
package de.lanritro.integration.server.license.io;

import com.Ostermiller.util.Base64;

import de.lanritro.integration.server.license.model.InvalidLicenseException;
import de.lanritro.integration.server.license.model.License;
import de.lanritro.integration.server.license.model.XmlIo;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.CRC32;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import net.sf.saxon.TransformerFactoryImpl;

import org.dom4j.Document;
import org.dom4j.io.DocumentResult;
import org.jvnet.fastinfoset.FastInfosetSource;

public class LicenseParser {
	private static final String	SHA256	= "SHA-256";

	/**
	 * This method reads a license from the given UTF-8 bytes containing a base64
	 * string.
	 * 
	 * @param bytes
	 *            the bytes
	 * @return the license
	 * @throws TransformerException
	 * @throws TransformerFactoryConfigurationError
	 * @throws InvalidLicenseException
	 *             if the license data is invalid
	 */
	public static License readLicense(byte[] bytes) throws TransformerException, TransformerFactoryConfigurationError, InvalidLicenseException {
		try {
			// Each readLicense and readXml overload rethrows a new InvalidLicenseException, so the
			// caught one is not attached as its cause.
			String blob = StringFromBytes(bytes);
			return readLicense(blob);
		} catch (InvalidLicenseException e) {
			throw new InvalidLicenseException();
		}
	}

	/**
	 * This method reads a license from the given (base64) blob.
	 * 
	 * @param blob
	 *            the blob
	 * @return the license
	 * @throws TransformerException
	 * @throws TransformerFactoryConfigurationError
	 * @throws InvalidLicenseException
	 *             if the license data is invalid
	 */
	public static License readLicense(String blob) throws TransformerException, TransformerFactoryConfigurationError, InvalidLicenseException {
		try {
			Document d = readXml(blob);
			return XmlIo.fromXml(d);
		} catch (InvalidLicenseException e) {
			throw new InvalidLicenseException();
		}
	}


    public static Document readXml(byte[] bytes) throws TransformerException, TransformerFactoryConfigurationError, InvalidLicenseException {
        try {
            String blob = StringFromBytes(bytes);
            return readXml(blob);
        }catch (InvalidLicenseException e) {
            throw new InvalidLicenseException();
        }
    }

	private static String StringFromBytes(byte[] bytes) {
		return new String(bytes, Charset.forName("UTF-8"));
	}

	/**
	 * This method reads a (base64) blob/file into a document.
	 * 
	 * @param blob
	 *            the blob
	 * @return the decoded document
	 * @throws TransformerException
	 * @throws TransformerFactoryConfigurationError
	 * @throws InvalidLicenseException
	 *             if the license data is invalid
	 */
	public static Document readXml(String blob) throws TransformerException, TransformerFactoryConfigurationError, InvalidLicenseException {
		try {
			byte[] b = readBlob(blob);
			return documentFromStream(b);
		} catch (InvalidLicenseException e) {
			throw new InvalidLicenseException();
		}
	}

	/**
	 * This method reads a (base64) blob/file.
	 * 
	 * @param blob
	 *            the blob
	 * @return the byte array with the decoded data.
	 * @throws InvalidLicenseException
	 *             if the license data is invalid
	 */
	public static byte[] readBlob(String blob) throws InvalidLicenseException {
		try {
			// Any exception in decoding, unwrapping or unpacking, including buffer underflow on
			// short input, becomes an InvalidLicenseException.
			byte[] b = Base64.decodeToBytes(blob);
			// Order matters: unwrap's digests are computed over the still-scrambled bytes, and
			// unpack runs only on the payload that has passed them.
			b = unwrap(b);
			b = unpack(b);
			return b;
		} catch (Exception e) {
			throw new InvalidLicenseException();
		}
	}

	/**
	 * Verifies the checksums of the wrapped data and extracts the payload.
	 * 
	 * @param in
	 *            the data from the base 64
	 * @return the payload
	 * @throws InvalidLicenseException
	 */
	private static byte[] unwrap(byte[] in) throws InvalidLicenseException {
		try {
			// data format (little endian)
			// 211 bytes prefix
			// 32 bytes sha-256 of the payload
			// 4 bytes integer = -(len-363)
			// n bytes payload
			// 84 bytes
			// 32 bytes sha-256 covering everything before it
			// additionally a CRC-32 and a length field near the end cover the
			// data starting at offset 10.

			ByteBuffer raw = ByteBuffer.wrap(in).order(ByteOrder.LITTLE_ENDIAN);

			byte[] pretext = new byte[211];
			byte[] posttext = new byte[84];
			byte[] targetA = new byte[32];
			byte[] targetB = new byte[32];
			raw.get(pretext);
			raw.get(targetA);

			// The length is stored negated. A 400-byte input must hold -37, since 211 + 32 + 4 +
			// 84 + 32 = 363 fixed bytes leave 37 for the payload.
			int length = raw.getInt();

			length = -length;

			// Rejecting a wrong length before allocating keeps negative or oversized values from
			// reaching new byte[length].
			if (length != in.length - (211 + 152)) {
				throw new InvalidLicenseException();
			}

			byte[] blob = new byte[length];
			raw.get(blob);
			raw.get(posttext);
			raw.get(targetB);

			{ // check targetA
				MessageDigest mdA = MessageDigest.getInstance(SHA256);
				// targetA must equal the SHA-256 of the payload alone.
				if (!Arrays.equals(targetA, mdA.digest(blob))) {
					throw new InvalidLicenseException();
				}
			}
			{ // check targetB
				MessageDigest mdB = MessageDigest.getInstance(SHA256);
				// targetB covers every byte before itself.
				mdB.update(in, 0, in.length - 32);
				if (!Arrays.equals(targetB, mdB.digest())) {
					throw new InvalidLicenseException();
				}
			}

			// For 400 bytes, gl is 350. The CRC-32 runs over bytes 10 to 359, and bytes 360 to 367
			// at the end of the 84-byte trailer hold the CRC and then gl, both little-endian.
			int gl = in.length - 50;
			CRC32 crc = new CRC32();
			crc.update(in, 10, gl);
			// Keeping the low 32 bits as an int lets the value be compared with the signed int
			// read from the buffer.
			int crcVal = (int) (crc.getValue() & 0xFFFFFFFFL);

			ByteBuffer buf = ByteBuffer.wrap(in, 10 + gl, 8).order(ByteOrder.LITTLE_ENDIAN);
			int gcrc = buf.getInt();
			int glen = buf.getInt();

			if (gcrc != crcVal) {
				throw new InvalidLicenseException();
			}
			if (glen != gl) {
				throw new InvalidLicenseException();
			}

			return blob;
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this case is treated as impossible.
			throw new AssertionError("Should not happen", e);
		}
	}

	private static byte[] unpack(byte[] in) {
		// A fixed seed makes Random yield the same byte sequence on every run, so XOR-ing twice
		// restores the input.
		Random r = new Random(456013455641725437L);
		byte[] b = new byte[1];
		for (int i = 0; i < in.length; i++) {
			r.nextBytes(b);
			// Modifies the given array in place and returns it.
			in[i] ^= b[0];
		}

		return in;
	}

	/**
	 * This method loads a document from the given fast info set data.
	 * 
	 * @param in
	 *            the fast info set bytes
	 * @return the dom4j {@linkplain Document}
	 * @throws TransformerException
	 * @throws TransformerFactoryConfigurationError
	 */
	private static Document documentFromStream(byte[] in) throws TransformerException, TransformerFactoryConfigurationError {

		FastInfosetSource source = new FastInfosetSource(new ByteArrayInputStream(in));
		DocumentResult result = new DocumentResult();

		// An identity transform copies the Fast Infoset content into a dom4j tree.
		new TransformerFactoryImpl().newTransformer().transform(source, result);
		return result.getDocument();
	}
}
