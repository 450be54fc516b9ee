/*
 * Holds a name type as a KMIPNameAttribute.NameTypes constant and writes it as a tagged
 * enumeration, mirroring LinkType but reading the number through getVal.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.security.nae.KMIPNameAttribute;
import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Name Type enumeration element inside a Name structure.
 */
public class NameType extends TTLVStructure implements TTLVEncoder {
	KMIPNameAttribute.NameTypes nameType = null;

	public NameType() {
		setTag(TTLVTag.TagValues.NameType);
	}

	public NameType(KMIPNameAttribute.NameTypes value) {
		this();
		nameType = value;
	}

	/**
	 * A value not listed leaves this empty.
	 */
	public void setNameType(int value) {
		// Each constant's getVal is compared with the int; the match, if any, is what toString
		// names and encode writes.
		nameType = byValue(KMIPNameAttribute.NameTypes.values(), KMIPNameAttribute.NameTypes::getVal, value);
	}

	@Override
	public String toString() {
		return nameType == null ? "unknown" : nameType.getPrintName();
	}

	@Override
	public byte[] encode() throws IOException {
		// A decoded number with no matching constant can be printed as unknown but never
		// re-encoded.
		if (nameType == null) {
			throw new IOException("NameType cannot be null");
		}
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPEnumeration(nameType.getVal());
		return ttlvByteStream.toByteArray();
	}
}
