/*
 * Pairs a name string with its type and writes them as one Name structure; the two-argument
 * constructor wraps the string in a NameValue for the caller.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Name structure: Name Value, then Name Type. Inside a Template-Attribute it names a registered
 * template.
 */
public class NameAttribute extends TTLVStructure implements TTLVEncoder {
	NameValue nameValue = null;
	NameType nameType = null;

	public NameAttribute() {
		setTag(TTLVTag.TagValues.Name);
	}

	public NameAttribute(String name, NameType type) {
		this();
		nameValue = new NameValue(name);
		nameType = type;
	}

	public NameValue getNameValue() {
		return nameValue;
	}

	public void setNameValue(NameValue value) {
		nameValue = value;
	}

	public void setNameType(NameType type) {
		nameType = type;
	}

	@Override
	public String toString() {
		// String.valueOf turns an unset name into the text null instead of throwing.
		return String.valueOf(nameValue);
	}

	@Override
	public byte[] encode() throws IOException {
		// Members go out in value-then-type order, matching the order the Name structure expects.
		ttlvStream.writeKMIPStructure(getTag().getValue(), nameValue, nameType);
		return ttlvByteStream.toByteArray();
	}
}
