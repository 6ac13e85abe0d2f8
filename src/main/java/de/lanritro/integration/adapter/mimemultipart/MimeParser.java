/*
 * Parses a MIME entity in two steps: makeLines cuts the raw bytes into CRLF-terminated lines, then
 * parseBody builds a tree of parts from headers and lines. For a multipart content type,
 * parseParts splits the lines at the boundary delimiters and parsePart separates each part's
 * header lines from its body. Both call back into parseBody, so nested multiparts recurse to any
 * depth. Leaf bodies are joined back to bytes and decoded per content-transfer-encoding, and
 * malformed input ends in IllegalArgumentException.
 */
package de.lanritro.integration.adapter.mimemultipart;

import de.lanritro.Copyright;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

/**
 * Parses MIME bodies (RFC 2045, RFC 2046) given as lines.
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public enum MimeParser {
	/**
	 * Only CRLF ends a line, and a multipart must be closed by its close delimiter.
	 */
	STRICT;

	private static final ByteString CRLF = ByteString.of("\r\n", Adapter.ENCODING);
	private static final ByteString DASHES = ByteString.of("--", Adapter.ENCODING);

	/**
	 * Result of checking one line against the boundary: not a delimiter, an opening one, or the
	 * closing one.
	 */
	private enum Delimiter {
		NONE, OPEN, CLOSE
	}

	/**
	 * Reads the stream to its end and cuts the bytes after each CRLF. Each line keeps its CRLF, so
	 * joining the lines gives the bytes back; only the last line may lack it. The stream is not
	 * closed.
	 */
	public List<ByteString> makeLines(InputStream in) throws IOException {
		ByteString all = ByteString.of(in.readAllBytes());
		List<ByteString> lines = new ArrayList<>();
		int start = 0;
		// Only a CR directly followed by LF ends a line; a lone CR or LF stays inside it, e.g.
		// "a\r\nb" gives "a\r\n" and "b".
		for (int i = 0; i + 1 < all.length(); i++) {
			if (all.byteAt(i) == '\r' && all.byteAt(i + 1) == '\n') {
				lines.add(all.substring(start, i + 2));
				start = i + 2;
				// Skips the LF just matched, so it is not tested again as the start of a pair.
				i++;
			}
		}
		if (start < all.length()) {
			lines.add(all.substring(start, all.length()));
		}
		return lines;
	}

	/**
	 * Makes the part described by the given headers (for a request: its HTTP headers) from the
	 * body lines. A multipart/* content type gives a MultiPart whose parts are parsed the same
	 * way, anything else a LeafPart whose body is decoded according to its
	 * content-transfer-encoding.
	 *
	 * @throws IllegalArgumentException when the multipart structure or a header line is malformed
	 */
	public MimePart parseBody(List<Header> headers, List<ByteString> lines) throws IOException {
		Optional<ContentTypeHeader> contentType = headers.stream()
				.filter(ContentTypeHeader.class::isInstance)
				.map(ContentTypeHeader.class::cast)
				.findFirst();
		if (contentType.isPresent() && contentType.get().getMediaType().startsWith("multipart/")) {
			// The parameter name is compared exactly, so only a name given as lowercase boundary
			// matches.
			String boundary = contentType.get().getParameters().stream()
					.filter(p -> "boundary".equals(p.getKey()))
					.map(Map.Entry::getValue)
					.findFirst()
					.orElseThrow(() -> new IllegalArgumentException("multipart content type without boundary: "
							+ contentType.get().getValue()));
			return new MultiPart(headers, parseParts(boundary, lines));
		}
		// Since the lines keep their CRLFs, joining them restores the body bytes.
		return new LeafPart(headers, decode(headers, ByteString.concat(lines)));
	}

	private List<MimePart> parseParts(String boundary, List<ByteString> lines) throws IOException {
		ByteString dashBoundary = ByteString.of("--" + boundary, Adapter.ENCODING);
		List<MimePart> parts = new ArrayList<>();
		// null while in the preamble
		List<ByteString> current = null;
		for (ByteString line : lines) {
			Delimiter delimiter = delimiterKind(line, dashBoundary);
			if (delimiter == Delimiter.NONE) {
				// Lines before the first delimiter are the preamble and are dropped.
				if (current != null) {
					current.add(line);
				}
				continue;
			}
			if (current != null) {
				parts.add(parsePart(current));
			}
			if (delimiter == Delimiter.CLOSE) {
				// the epilogue is ignored
				return parts;
			}
			current = new ArrayList<>();
		}
		if (current == null) {
			throw new IllegalArgumentException("the multipart body contains no delimiter for boundary " + boundary);
		}
		throw new IllegalArgumentException("the multipart body lacks the close delimiter for boundary " + boundary);
	}

	/**
	 * A delimiter line is "--" boundary, for the close delimiter followed by "--", then optional
	 * spaces or tabs and the line end.
	 */
	private static Delimiter delimiterKind(ByteString line, ByteString dashBoundary) {
		// E.g. for boundary xyz, "--xyz--\t\r\n" is CLOSE, "--xyz\r\n" and a final "--xyz" without
		// CRLF are OPEN, and "--xyzabc\r\n" is NONE.
		if (!line.startsWith(dashBoundary)) {
			return Delimiter.NONE;
		}
		ByteString rest = line.substring(dashBoundary.length(), line.length());
		boolean close = rest.startsWith(DASHES);
		if (close) {
			rest = rest.substring(2, rest.length());
		}
		if (rest.endsWith(CRLF)) {
			rest = rest.substring(0, rest.length() - 2);
		}
		for (int i = 0; i < rest.length(); i++) {
			if (!isWhitespace(rest.byteAt(i))) {
				return Delimiter.NONE;
			}
		}
		return close ? Delimiter.CLOSE : Delimiter.OPEN;
	}

	/**
	 * The lines between two delimiters: header lines, an empty line, then the body. The CRLF
	 * before a delimiter belongs to the delimiter, so it is cut from the last line.
	 */
	private MimePart parsePart(List<ByteString> partLines) throws IOException {
		// Copied because the last line is replaced below.
		List<ByteString> lines = new ArrayList<>(partLines);
		if (!lines.isEmpty()) {
			ByteString last = lines.get(lines.size() - 1);
			if (last.endsWith(CRLF)) {
				lines.set(lines.size() - 1, last.substring(0, last.length() - 2));
			}
		}

		List<ByteString> headerLines = new ArrayList<>();
		int i = 0;
		while (i < lines.size()) {
			ByteString line = lines.get(i++);
			// An empty line ends the headers; a zero-length line occurs when the part's last line
			// was only the CRLF trimmed above. Without such a line, all lines are headers and the
			// body is empty.
			if (line.equals(CRLF) || line.length() == 0) {
				break;
			}
			ByteString content = line.endsWith(CRLF) ? line.substring(0, line.length() - 2) : line;
			// content has at least one byte here because CRLF-only and empty lines left the loop
			// above; a whitespace line with no header before it is kept as a header of its own.
			if (isWhitespace(content.byteAt(0)) && !headerLines.isEmpty()) {
				// a folded header line continues the one before
				int previous = headerLines.size() - 1;
				// Only the CRLF is dropped; the leading whitespace of the continuation stays in
				// the joined line.
				headerLines.set(previous, ByteString.concat(List.of(headerLines.get(previous), content)));
			} else {
				headerLines.add(content);
			}
		}

		List<Header> headers = new ArrayList<>(headerLines.size());
		for (ByteString headerLine : headerLines) {
			headers.add(Header.from(headerLine));
		}
		// The lines after the empty line form the body, which may itself be a multipart.
		return parseBody(headers, lines.subList(i, lines.size()));
	}

	/**
	 * Undoes a base64, quoted-printable or uuencode content-transfer-encoding; 7bit, 8bit and
	 * binary bodies stay as they are.
	 */
	private static ByteString decode(List<Header> headers, ByteString body) throws IOException {
		Optional<String> encoding = headers.stream()
				.filter(h -> "content-transfer-encoding".equals(h.getName()))
				.map(h -> h.getValue().trim().toLowerCase())
				.findFirst();
		if (!encoding.isPresent() || "7bit".equals(encoding.get()) || "8bit".equals(encoding.get())
				|| "binary".equals(encoding.get())) {
			return body;
		}
		// MimeUtility rejects an encoding it does not know with a MessagingException, which is
		// turned into an IllegalArgumentException like the other parse errors; try-with-resources
		// closes the decoded stream.
		try (InputStream decoded = MimeUtility.decode(body.toInputStream(), encoding.get())) {
			return ByteString.of(decoded.readAllBytes());
		} catch (MessagingException e) {
			throw new IllegalArgumentException("unknown content-transfer-encoding: " + encoding.get(), e);
		}
	}

	private static boolean isWhitespace(byte b) {
		return b == ' ' || b == '\t';
	}
}
