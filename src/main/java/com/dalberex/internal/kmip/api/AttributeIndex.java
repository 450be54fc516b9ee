/*
 * Holds an int under the AttributeIndex tag and writes it as a KMIP integer; Attribute leaves it
 * out of its sequence when the value is 0.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

public class AttributeIndex extends TTLVStructure implements TTLVEncoder {
	/**
	 * Is 0 when the object is built without an index.
	 */
	int attributeIndex;

	// Constructor
	public AttributeIndex() {
		this.setTag(TTLVTag.TagValues.AttributeIndex);
	}

	public AttributeIndex(int index) {
		this();
		this.attributeIndex = index;
	}

	/**
	 * Unboxes the Integer, so a null argument throws NullPointerException;
	 * setAttributeIndex(Integer) behaves the same way.
	 */
	public AttributeIndex(Integer index) {
		this();
		this.attributeIndex = index;
	}

	// Getters and setters
	public int getAttributeIndex() {
		return attributeIndex;
	}

	public void setAttributeIndex(int index) {
		attributeIndex = index;
	}

	public void setAttributeIndex(Integer index) {
		attributeIndex = index;
	}
	
	@Override
	public String toString() {
		return Integer.toString(attributeIndex);
	}

	// Encoder
	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPInteger(attributeIndex);

		return ttlvByteStream.toByteArray();
	}
}
