/*
 * Writes a KMIP boolean under the AsynchronousIndicator tag; the value is a static final true, so
 * every instance encodes true.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

public class AsynchronousIndicator extends TTLVStructure implements TTLVEncoder {
	/**
	 * This constant is shared by all instances, and with no setter the indicator cannot be
	 * switched off.
	 */
	public static final boolean asynchronousIndicator = true;

	// Constructors
	public AsynchronousIndicator() {
		this.setTag(TTLVTag.TagValues.AsynchronousIndicator);
	}

	public boolean getAsynchronousIndicator() {
		return asynchronousIndicator;
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPBoolean(asynchronousIndicator);

		return ttlvByteStream.toByteArray();
	}
}
