/*
 * Writes a Secret Data object as one structure holding its Secret Data Type and then the key block
 * kept by ManagedObject, in that order.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Secret Data object: Secret Data Type, then a Key Block.
 */
public class SecretData extends ManagedObject {
	SecretDataType secretDataType = null;

	public SecretData() {
		setTag(TTLVTag.TagValues.SecretData);
	}

	public SecretDataType getSecretDataType() {
		return secretDataType;
	}

	public void setSecretDataType(SecretDataType type) {
		secretDataType = type;
	}

	@Override
	public byte[] encode() throws IOException {
		// A null secretDataType or keyBlock is left out of the structure rather than refused.
		ttlvStream.writeKMIPStructure(getTag().getValue(), secretDataType, keyBlock);
		return ttlvByteStream.toByteArray();
	}
}
