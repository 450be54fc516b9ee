/*
 * Holds a Key Role Type as a plain int and writes it as a TTLV enumeration under its tag.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Key Role Type enumeration element of Cryptographic Parameters, kept as its KMIP value.
 */
public class KeyRoleType extends TTLVStructure implements TTLVEncoder {
	/**
	 * Stays 0 until set. The int is written as it is, with no check against the listed roles.
	 */
	int keyRoleType;

	public KeyRoleType() {
		setTag(TTLVTag.TagValues.KeyRoleType);
	}

	public void setKeyRoleType(int value) {
		keyRoleType = value;
	}

	@Override
	public String toString() {
		// Prints the value in hex, so 10 gives "0xa".
		return "0x" + Integer.toHexString(keyRoleType);
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPEnumeration(keyRoleType);
		return ttlvByteStream.toByteArray();
	}
}
