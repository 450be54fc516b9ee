/*
 * Wraps a key's material as the only member of a Key Value structure, ignoring anything else the
 * decoder offers, so a decoded key value keeps just its material when it is encoded again.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Key Value structure of a Key Block: the Key Material.
 */
public class KeyValue extends TTLVStructure implements TTLVEncoder {
	KeyMaterial keyMaterial = null;

	public KeyValue() {
		setTag(TTLVTag.TagValues.KeyValue);
	}

	public KeyMaterial getKeyMaterial() {
		return keyMaterial;
	}

	public void setKeyMaterial(KeyMaterial keyMaterial) {
		this.keyMaterial = keyMaterial;
	}

	/**
	 * Attributes that a server may place next to the material are not used and are dropped.
	 */
	public void add(TTLVEncoder member) {
	}

	@Override
	public byte[] encode() throws IOException {
		// Only keyMaterial is written; whatever add received never reaches the output.
		ttlvStream.writeKMIPStructure(getTag().getValue(), keyMaterial);
		return ttlvByteStream.toByteArray();
	}
}
