/*
 * Names an attribute either as a standard KMIPAttribute constant or, for names not listed in
 * KMIPAttributeNames, as CustomAttribute with the raw string kept in customName. encode writes
 * that name as a KMIP text string under the AttributeName tag. It uses the custom string for
 * custom names and the constant's getName() for the rest.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.security.nae.KMIPAttributeNames;

import java.io.IOException;

public class AttributeName extends TTLVStructure implements TTLVEncoder {
	KMIPAttributeNames.KMIPAttribute attributeName = null;
	String customName = null;

	// Constructors
	public AttributeName() {
		this.setTag(TTLVTag.TagValues.AttributeName);
	}

	public AttributeName(KMIPAttributeNames.KMIPAttribute attributeName) {
		this();
		this.attributeName = attributeName;
	}

	/**
	 * A listed name maps to its constant through attributeNameMap; any other string becomes
	 * CustomAttribute, with the string saved in customName.
	 */
	public AttributeName(String name) {
		this();
		if (KMIPAttributeNames.getAttributeNames().contains(name)) {
			this.attributeName = KMIPAttributeNames.attributeNameMap.get(name);
		} else {
			this.attributeName = KMIPAttributeNames.KMIPAttribute.CustomAttribute;
			this.customName = name;
		}
	}
	
	@Override
	public String toString() {
		if (attributeName == KMIPAttributeNames.KMIPAttribute.CustomAttribute) {
			return customName;
		} else {
			return attributeName.getName();
		}
	}

	public AttributeName(int index) {
		this();
		setAttributeName(index);

	}

	// Setters and getters
	public KMIPAttributeNames.KMIPAttribute getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(KMIPAttributeNames.KMIPAttribute attributeName) {
		this.attributeName = attributeName;
	}

	public void setAttributeName(int index) {
		// Uses the int as an ordinal into values(), so an index outside 0 to values().length - 1
		// throws ArrayIndexOutOfBoundsException.
		attributeName = KMIPAttributeNames.KMIPAttribute.values()[index];
	}
	
	public void setAttributeName(String name) {
		if (KMIPAttributeNames.getAttributeNames().contains(name)) {
			this.attributeName = KMIPAttributeNames.attributeNameMap.get(name);
		} else {
			this.attributeName = KMIPAttributeNames.KMIPAttribute.CustomAttribute;
			this.customName = name;
		}
	}
	
	public String getCustomName() {
		return customName;
	}

	/**
	 * Compares only the enum constants, so two custom names with different strings count as equal
	 * here.
	 */
	public boolean equals(AttributeName name) {
		if (attributeName == name.getAttributeName()) {
			return true;
		} else {
			return false;
		}
	}

	// Encoder

	@Override
	public byte[] encode() throws IOException {
		String name = null;
		// CustomAttribute is tested before null, so a custom name is written from customName, and
		// a null constant throws IOException before any byte is written.
		if (attributeName == KMIPAttributeNames.KMIPAttribute.CustomAttribute) {
			name = customName;
		} else if (attributeName == null) {
			throw new IOException("Attribute Name cannot be null");
		} else {
			name = attributeName.getName();
		}

		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPTextString(name);

		return ttlvByteStream.toByteArray();
	}
}
