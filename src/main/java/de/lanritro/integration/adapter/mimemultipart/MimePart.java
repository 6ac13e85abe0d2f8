/*
 * Base of the part tree: holds an unmodifiable view of the headers and looks them up by class.
 */
package de.lanritro.integration.adapter.mimemultipart;

import de.lanritro.Copyright;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * A MIME entity (RFC 2045): its headers and either a body (LeafPart) or nested parts
 * (MultiPart).
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public abstract class MimePart {

	private final List<Header> headers;

	protected MimePart(List<Header> headers) {
		// A view, not a copy, so changes to the passed list would still show.
		this.headers = Collections.unmodifiableList(headers);
	}

	public List<Header> getHeaders() {
		return headers;
	}

	/**
	 * The first header of the given class, e.g. the ContentTypeHeader.
	 */
	public <T extends Header> Optional<T> getHeader(Class<T> type) {
		// isInstance also matches subclasses of the given type.
		return headers.stream().filter(type::isInstance).map(type::cast).findFirst();
	}
}
