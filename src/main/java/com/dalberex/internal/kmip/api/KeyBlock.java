/*
 * Holds the parts of a key block as separate elements and writes them as one structure under the
 * Key Block tag. The decoder fills the parts through the setters and hands any other member to
 * add.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Key Block structure of a key or secret data object. Encoded in KMIP order: Key Format Type,
 * Key Value, Cryptographic Algorithm, Cryptographic Length, whatever order the setters ran in.
 */
public class KeyBlock extends TTLVStructure implements TTLVEncoder {
	/**
	 * Each member stays null until its setter runs. encode passes all four as they are, nulls
	 * included.
	 */
	KeyFormat keyFormat = null;
	KeyValue keyValue = null;
	CryptographicAlgorithm cryptographicAlgorithm = null;
	CryptographicLength cryptographicLength = null;

	public KeyBlock() {
		setTag(TTLVTag.TagValues.KeyBlock);
	}

	public KeyFormat getKeyFormat() {
		return keyFormat;
	}

	public void setKeyFormat(KeyFormat keyFormat) {
		this.keyFormat = keyFormat;
	}

	public KeyValue getKeyValue() {
		return keyValue;
	}

	public void setKeyValue(KeyValue keyValue) {
		this.keyValue = keyValue;
	}

	public CryptographicAlgorithm getCryptographicAlgorithm() {
		return cryptographicAlgorithm;
	}

	public void setCryptographicAlgorithm(CryptographicAlgorithm algorithm) {
		cryptographicAlgorithm = algorithm;
	}

	public CryptographicLength getCryptographicLength() {
		return cryptographicLength;
	}

	public void setCryptographicLength(CryptographicLength length) {
		cryptographicLength = length;
	}

	/**
	 * Other members (Key Compression Type, Key Wrapping Data) are not used and are dropped.
	 */
	public void add(TTLVEncoder member) {
	}

	@Override
	public byte[] encode() throws IOException {
		// The order of these arguments fixes the wire order, so reordering them changes the
		// encoded structure.
		ttlvStream.writeKMIPStructure(getTag().getValue(), keyFormat, keyValue, cryptographicAlgorithm,
				cryptographicLength);
		return ttlvByteStream.toByteArray();
	}
}
