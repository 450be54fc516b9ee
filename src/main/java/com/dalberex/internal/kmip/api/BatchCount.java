/*
 * Holds the Batch Count integer of a message header and writes it as one TTLV integer under its
 * tag.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Batch Count integer of a request or response header.
 */
public class BatchCount extends TTLVStructure implements TTLVEncoder {
	/**
	 * Stays 0 until a constructor or setter gives a value, and encode writes whatever is here.
	 */
	int batchCount;

	public BatchCount() {
		setTag(TTLVTag.TagValues.BatchCount);
	}

	public BatchCount(int count) {
		this();
		batchCount = count;
	}

	public void setBatchCount(int count) {
		batchCount = count;
	}

	@Override
	public String toString() {
		// Prints the plain decimal count.
		return Integer.toString(batchCount);
	}

	@Override
	public byte[] encode() throws IOException {
		// the header is encoded again for each message that carries it
		ttlvByteStream.reset();
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPInteger(batchCount);
		return ttlvByteStream.toByteArray();
	}
}
