/*
 * Keeps the failure reason as its raw number, so reasons with no named constant are kept and
 * re-encoded unchanged.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Result Reason enumeration element of a failed response batch item, kept as its KMIP value.
 */
public class ResultReason extends TTLVStructure implements TTLVEncoder {
	/**
	 * 0 until set.
	 */
	int resultReason;

	public ResultReason() {
		setTag(TTLVTag.TagValues.ResultReason);
	}

	public void setResultReason(int value) {
		resultReason = value;
	}

	@Override
	public String toString() {
		// Lowercase hex without padding: reason 1 prints 0x1, reason 15 prints 0xf.
		return "0x" + Integer.toHexString(resultReason);
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPEnumeration(resultReason);
		return ttlvByteStream.toByteArray();
	}
}
