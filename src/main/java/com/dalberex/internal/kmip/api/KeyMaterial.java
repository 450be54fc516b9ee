/*
 * Holds Key Material as a byte array and writes it as a TTLV byte string under its tag. The
 * decoder's structured members reach add and are not kept.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Key Material byte string (Raw, Opaque, PKCS#1, PKCS#8 and X.509 formats). toString shows only
 * the length, so the material never reaches a log.
 */
public class KeyMaterial extends TTLVStructure implements TTLVEncoder {
	byte[] keyMaterial = null;

	public KeyMaterial() {
		setTag(TTLVTag.TagValues.KeyMaterial);
	}

	public byte[] getKeyMaterial() {
		return keyMaterial;
	}

	/**
	 * Stores the caller's array itself, not a copy, so later changes to that array show up in
	 * encode.
	 */
	public void setKeyMaterial(byte[] keyMaterial) {
		this.keyMaterial = keyMaterial;
	}

	/**
	 * Structured material of the Transparent formats is not read; its members are dropped.
	 */
	public void add(TTLVEncoder member) {
	}

	@Override
	public String toString() {
		// For example, a 32-byte key prints "32 bytes of key material".
		return keyMaterial == null ? "no key material" : keyMaterial.length + " bytes of key material";
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPByteString(keyMaterial);
		return ttlvByteStream.toByteArray();
	}
}
