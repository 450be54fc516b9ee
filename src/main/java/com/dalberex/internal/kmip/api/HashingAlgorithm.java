/*
 * Holds a Hashing Algorithm as a plain int and writes it as a TTLV enumeration under its tag.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Hashing Algorithm enumeration element of Cryptographic Parameters or a Digest, kept as its KMIP value.
 */
public class HashingAlgorithm extends TTLVStructure implements TTLVEncoder {
	/**
	 * Stays 0 until set. The int is written as it is, with no check against the listed algorithms.
	 */
	int hashingAlgorithm;

	public HashingAlgorithm() {
		setTag(TTLVTag.TagValues.HashingAlgorithm);
	}

	public void setHashingAlgorithm(int value) {
		hashingAlgorithm = value;
	}

	@Override
	public String toString() {
		// Prints the value in hex, so 4 gives "0x4".
		return "0x" + Integer.toHexString(hashingAlgorithm);
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPEnumeration(hashingAlgorithm);
		return ttlvByteStream.toByteArray();
	}
}
