/*
 * Holds a Re-certify offset in whole seconds and writes it as a tagged interval; a
 * default-constructed element holds 0.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Offset interval, in seconds, of a Re-certify request.
 */
public class Offset extends TTLVStructure implements TTLVEncoder {
	long offset;

	public Offset() {
		setTag(TTLVTag.TagValues.Offset);
	}

	public Offset(long seconds) {
		this();
		offset = seconds;
	}

	public void setOffset(long seconds) {
		offset = seconds;
	}

	@Override
	public String toString() {
		return Long.toString(offset);
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		// The long is passed through unchanged; for example, one day is written as 86400.
		ttlvStream.writeKMIPInterval(offset);
		return ttlvByteStream.toByteArray();
	}
}
