/*
 * Keeps a padding method as its raw KMIP number and writes it unchecked as a tagged enumeration,
 * so values with no name pass straight through.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Padding Method enumeration element of Cryptographic Parameters, kept as its KMIP value.
 */
public class PaddingMethod extends TTLVStructure implements TTLVEncoder {
	/**
	 * Defaults to 0 when never set.
	 */
	int paddingMethod;

	public PaddingMethod() {
		setTag(TTLVTag.TagValues.PaddingMethod);
	}

	public void setPaddingMethod(int value) {
		paddingMethod = value;
	}

	@Override
	public String toString() {
		// Lowercase hex without padding: 11 prints as 0xb.
		return "0x" + Integer.toHexString(paddingMethod);
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPEnumeration(paddingMethod);
		return ttlvByteStream.toByteArray();
	}
}
