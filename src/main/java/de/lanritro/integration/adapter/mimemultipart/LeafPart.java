/*
 * Couples a part's headers with its decoded body bytes; the body is held as given.
 */
package de.lanritro.integration.adapter.mimemultipart;

import de.lanritro.Copyright;

import java.util.List;

/**
 * A MIME part with a body of bytes, already freed of any content-transfer-encoding.
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class LeafPart extends MimePart {

	private final ByteString body;

	public LeafPart(List<Header> headers, ByteString body) {
		super(headers);
		this.body = body;
	}

	/**
	 * Returns the shared ByteString, which cannot be changed.
	 */
	public ByteString getBody() {
		return body;
	}
}
