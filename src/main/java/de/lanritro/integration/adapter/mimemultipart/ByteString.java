/*
 * Wraps a window, given by offset and length, over a byte array and offers String-like operations
 * on it: cutting, prefix and suffix checks, splitting, and conversion to text, base64, arrays and
 * streams. Factories that receive a caller's array copy it, while substring views share the array.
 * No method writes to data, so sharing is invisible to users. equals and hashCode look only at the
 * bytes inside the window.
 */
package de.lanritro.integration.adapter.mimemultipart;

import de.lanritro.Copyright;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * An immutable sequence of bytes. Substrings share the underlying array, so cutting a large body
 * into lines copies nothing.
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public final class ByteString {

	public static final ByteString EMPTY = new ByteString(new byte[0], 0, 0);

	/**
	 * Invariant: 0 <= offset and offset + length <= data.length; indexes are checked against
	 * length, so a view never reads bytes of its parent outside its window.
	 */
	private final byte[] data;
	private final int offset;
	private final int length;

	/**
	 * Does not copy; callers pass only fresh arrays or views of an already shared array.
	 */
	private ByteString(byte[] data, int offset, int length) {
		this.data = data;
		this.offset = offset;
		this.length = length;
	}

	/**
	 * The array is copied, so later changes to it do not show here.
	 */
	public static ByteString of(byte[] bytes) {
		return new ByteString(bytes.clone(), 0, bytes.length);
	}

	public static ByteString of(String text, Charset charset) {
		// getBytes returns a new array, so no extra copy is needed.
		byte[] bytes = text.getBytes(charset);
		return new ByteString(bytes, 0, bytes.length);
	}

	/**
	 * Decodes base64 text; line breaks and other characters outside the base64 alphabet are
	 * ignored.
	 */
	public static ByteString fromBase64(String base64) {
		byte[] bytes = Base64.getMimeDecoder().decode(base64);
		return new ByteString(bytes, 0, bytes.length);
	}

	/**
	 * Two passes: the lengths are summed first so the result array is allocated once; an empty
	 * list gives a zero-length string.
	 */
	public static ByteString concat(List<ByteString> parts) {
		int total = 0;
		for (ByteString part : parts) {
			total += part.length;
		}
		byte[] bytes = new byte[total];
		int pos = 0;
		for (ByteString part : parts) {
			System.arraycopy(part.data, part.offset, bytes, pos, part.length);
			pos += part.length;
		}
		return new ByteString(bytes, 0, total);
	}

	public int length() {
		return length;
	}

	public byte byteAt(int index) {
		if (index < 0 || index >= length) {
			throw new IndexOutOfBoundsException("index " + index + " is outside of 0.." + (length - 1));
		}
		return data[offset + index];
	}

	/**
	 * Bytes from begin (inclusive) to end (exclusive), like String.substring.
	 */
	public ByteString substring(int begin, int end) {
		if (begin < 0 || end > length || begin > end) {
			throw new IndexOutOfBoundsException("range " + begin + ".." + end + " is outside of 0.." + length);
		}
		return new ByteString(data, offset + begin, end - begin);
	}

	/**
	 * Like substring, but the range is first clipped to the available bytes, e.g. (0, 64) of a
	 * 10 byte string gives all 10 bytes.
	 */
	public ByteString substringSafe(int begin, int end) {
		int safeEnd = Math.max(0, Math.min(end, length));
		// Begin is clipped to the clipped end, e.g. (7, 3) on 10 bytes gives an empty string at 3
		// instead of throwing.
		int safeBegin = Math.max(0, Math.min(begin, safeEnd));
		return substring(safeBegin, safeEnd);
	}

	/**
	 * Splits into pieces of size bytes; only the last one may be shorter. An empty string gives no
	 * pieces.
	 */
	public ByteString[] splitEvery(int size) {
		// Ceiling division: 10 bytes with size 4 give (10+3)/4 = 3 pieces, 0..4, 4..8 and 8..10;
		// size must be positive.
		ByteString[] result = new ByteString[(length + size - 1) / size];
		for (int i = 0; i < result.length; i++) {
			result[i] = substring(i * size, Math.min(length, (i + 1) * size));
		}
		return result;
	}

	public boolean startsWith(ByteString prefix) {
		// The length test comes first, so substring cannot throw for a longer prefix.
		return prefix.length <= length && prefix.equals(substring(0, prefix.length));
	}

	public boolean endsWith(ByteString suffix) {
		return suffix.length <= length && suffix.equals(substring(length - suffix.length, length));
	}

	public String toString(Charset charset) {
		return new String(data, offset, length, charset);
	}

	public byte[] toBytesArray() {
		return Arrays.copyOfRange(data, offset, offset + length);
	}

	public InputStream toInputStream() {
		return new ByteArrayInputStream(data, offset, length);
	}

	public String toBase64() {
		return Base64.getEncoder().encodeToString(toBytesArray());
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ByteString)) {
			return false;
		}
		ByteString other = (ByteString) obj;
		// Compares only the windows, so views of different arrays with the same bytes are equal.
		return Arrays.equals(data, offset, offset + length, other.data, other.offset, other.offset + other.length);
	}

	@Override
	public int hashCode() {
		// Same formula as Arrays.hashCode over the window, so equal windows give equal hashes.
		int hash = 1;
		for (int i = offset; i < offset + length; i++) {
			hash = 31 * hash + data[i];
		}
		return hash;
	}

	/**
	 * Shows the bytes as ISO-8859-1 text, one char per byte.
	 */
	@Override
	public String toString() {
		return toString(Adapter.ENCODING);
	}
}
