/*
 * Holds a Key Format Type as an enum constant and writes its KMIP number as a TTLV enumeration
 * under its tag. Decoded integers are mapped back to a constant through that same number.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.security.nae.KMIPKeyFormatTypes;
import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Key Format Type enumeration element of a key block or a Get request.
 */
public class KeyFormat extends TTLVStructure implements TTLVEncoder {
	/**
	 * Stays null until set, and toString then prints "unknown".
	 */
	KMIPKeyFormatTypes.KeyFormatType keyFormatType = null;

	public KeyFormat() {
		setTag(TTLVTag.TagValues.KeyFormatType);
	}

	public KeyFormat(KMIPKeyFormatTypes.KeyFormatType value) {
		this();
		keyFormatType = value;
	}

	public KMIPKeyFormatTypes.KeyFormatType getKeyFormatType() {
		return keyFormatType;
	}

	public void setKeyFormatType(KMIPKeyFormatTypes.KeyFormatType value) {
		keyFormatType = value;
	}

	/**
	 * A value not listed leaves this empty.
	 */
	public void setKeyFormatType(int value) {
		// Looks the constant up by its getValue number. A number with no match sets null, and a
		// later encode then throws.
		keyFormatType = byValue(KMIPKeyFormatTypes.KeyFormatType.values(), KMIPKeyFormatTypes.KeyFormatType::getValue, value);
	}

	@Override
	public String toString() {
		return keyFormatType == null ? "unknown" : keyFormatType.getPrintName();
	}

	@Override
	public byte[] encode() throws IOException {
		// An empty format is rejected before anything is written to the stream.
		if (keyFormatType == null) {
			throw new IOException("KeyFormat cannot be null");
		}
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPEnumeration(keyFormatType.getValue());
		return ttlvByteStream.toByteArray();
	}
}
