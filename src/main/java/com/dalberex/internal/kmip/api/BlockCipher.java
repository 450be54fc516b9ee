/*
 * Holds the Block Cipher Mode as a plain int and writes it as a TTLV enumeration under its tag.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Block Cipher Mode enumeration element of Cryptographic Parameters, kept as its KMIP value.
 */
public class BlockCipher extends TTLVStructure implements TTLVEncoder {
	/**
	 * Stays 0 until set. The int is written as it is, with no check against the listed modes.
	 */
	int blockCipherMode;

	public BlockCipher() {
		setTag(TTLVTag.TagValues.BlockCipherMode);
	}

	public void setBlockCipherMode(int value) {
		blockCipherMode = value;
	}

	@Override
	public String toString() {
		// Prints the value in hex, so 1 gives "0x1".
		return "0x" + Integer.toHexString(blockCipherMode);
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPEnumeration(blockCipherMode);
		return ttlvByteStream.toByteArray();
	}
}
