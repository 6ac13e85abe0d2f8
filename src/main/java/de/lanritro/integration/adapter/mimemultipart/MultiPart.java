/*
 * Holds a multipart's headers and an unmodifiable view of its child parts, which may be leaves or
 * further multiparts.
 */
package de.lanritro.integration.adapter.mimemultipart;

import de.lanritro.Copyright;

import java.util.Collections;
import java.util.List;

/**
 * A multipart entity (RFC 2046 section 5.1) with its body parts in order; preamble and epilogue
 * are not kept.
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class MultiPart extends MimePart {

	private final List<MimePart> children;

	public MultiPart(List<Header> headers, List<MimePart> children) {
		super(headers);
		// Wraps the given list without copying it.
		this.children = Collections.unmodifiableList(children);
	}

	public List<MimePart> getChildren() {
		return children;
	}
}
