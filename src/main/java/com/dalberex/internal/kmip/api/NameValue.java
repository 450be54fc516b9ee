/*
 * Holds the text of a name and writes it as a tagged text string; getNameValue exposes the plain
 * string while NameAttribute holds this wrapper.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Name Value text element: the name inside a Name structure.
 */
public class NameValue extends TTLVStructure implements TTLVEncoder {
	String nameValue = null;

	public NameValue() {
		setTag(TTLVTag.TagValues.NameValue);
	}

	public NameValue(String value) {
		this();
		nameValue = value;
	}

	public String getNameValue() {
		return nameValue;
	}

	public void setNameValue(String value) {
		nameValue = value;
	}

	@Override
	public String toString() {
		// Returns the raw text, which is null until a value is set.
		return nameValue;
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPTextString(nameValue);
		return ttlvByteStream.toByteArray();
	}
}
