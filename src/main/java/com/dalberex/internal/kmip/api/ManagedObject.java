/*
 * Base for stored objects: each subclass only sets its own tag, and encode writes the shared Key
 * Block as the single member of that tagged structure.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;

import java.io.IOException;

/**
 * A KMIP object that the server stores and Get returns. Keys and secret data carry a Key Block;
 * a Certificate carries none, so getKeyBlock returns null for it.
 */
public abstract class ManagedObject extends TTLVStructure implements TTLVEncoder {
	KeyBlock keyBlock = null;

	public KeyBlock getKeyBlock() {
		return keyBlock;
	}

	public void setKeyBlock(KeyBlock keyBlock) {
		this.keyBlock = keyBlock;
	}

	@Override
	public byte[] encode() throws IOException {
		// Whichever tag the subclass chose, such as PrivateKey or PublicKey, frames the same Key
		// Block layout.
		ttlvStream.writeKMIPStructure(getTag().getValue(), keyBlock);
		return ttlvByteStream.toByteArray();
	}
}
