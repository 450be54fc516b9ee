/*
 * Holds one KMIPSecretData.SecretDataType value as the Secret Data Type element of a Secret Data
 * object. It is set from a constant or from a raw wire number, and encoded as tag plus
 * Enumeration. An unmatched number leaves the field null; toString shows that as "unknown" and
 * encode throws IOException instead of writing it.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.security.nae.KMIPSecretData;
import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Secret Data Type enumeration element of a Secret Data object.
 */
public class SecretDataType extends TTLVStructure implements TTLVEncoder {
	KMIPSecretData.SecretDataType secretDataType = null;

	public SecretDataType() {
		setTag(TTLVTag.TagValues.SecretDataType);
	}

	public SecretDataType(KMIPSecretData.SecretDataType value) {
		this();
		secretDataType = value;
	}

	public KMIPSecretData.SecretDataType getSecretDataType() {
		return secretDataType;
	}

	/**
	 * A value not listed leaves this empty.
	 */
	public void setSecretDataType(int value) {
		// The number is compared with getValue of each constant.
		secretDataType = byValue(KMIPSecretData.SecretDataType.values(), KMIPSecretData.SecretDataType::getValue, value);
	}

	@Override
	public String toString() {
		return secretDataType == null ? "unknown" : secretDataType.getPrintName();
	}

	@Override
	public byte[] encode() throws IOException {
		// Refused here so that an unknown type is never written as a guessed number.
		if (secretDataType == null) {
			throw new IOException("SecretDataType cannot be null");
		}
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPEnumeration(secretDataType.getValue());
		return ttlvByteStream.toByteArray();
	}
}
