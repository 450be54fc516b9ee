/*
 * Holds the Unique Batch Item ID as raw bytes and writes them as a TTLV byte string under its tag.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Unique Batch Item ID byte string. The client sends the decimal text of its request id and
 * matches responses by it, so toString gives that text back.
 */
public class BatchItemId extends TTLVStructure implements TTLVEncoder {
	/**
	 * The array is kept by reference, and getBatchID returns that same array.
	 */
	byte[] batchID = null;

	public BatchItemId() {
		setTag(TTLVTag.TagValues.UniqueBatchItemID);
	}

	public BatchItemId(byte[] id) {
		this();
		batchID = id;
	}

	public byte[] getBatchID() {
		return batchID;
	}

	public void setBatchID(byte[] id) {
		batchID = id;
	}

	@Override
	public String toString() {
		// Turns the bytes back into text with the platform default charset.
		return batchID == null ? null : new String(batchID);
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPByteString(batchID);
		return ttlvByteStream.toByteArray();
	}
}
