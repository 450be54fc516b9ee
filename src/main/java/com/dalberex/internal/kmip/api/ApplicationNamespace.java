/*
 * Holds one text value under the ApplicationNamespace tag and writes it as a KMIP text string;
 * ApplicationSpecificInformation encodes it ahead of ApplicationData.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

public class ApplicationNamespace extends TTLVStructure implements TTLVEncoder {
	String applicationNamespace = null;

	// Constructors
	public ApplicationNamespace() {
		this.setTag(TTLVTag.TagValues.ApplicationNamespace);
	}

	public ApplicationNamespace(String appNameSpaceValue) {
		this();
		this.setDataValue(appNameSpaceValue);
	}

	// Setters and getters for name
	public void setDataValue(String appNameSpaceValue) {
		this.applicationNamespace = appNameSpaceValue;
	}

	/**
	 * Reads the value stored by setDataValue or setApplicationNamespace, because both setters
	 * write the one field.
	 */
	public String getNameValue() {
		return this.applicationNamespace;
	}
	
	public void setApplicationNamespace(String value) {
		applicationNamespace = value;
	}
	
	/**
	 * Returns null until a value has been set.
	 */
	@Override
	public String toString() {
		return applicationNamespace;
	}

	// Encoder
	@Override
	public byte[] encode() throws IOException {
		// The text is read only here, so the value written is whatever the last setter stored.
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPTextString(applicationNamespace);

		return ttlvByteStream.toByteArray();
	}
}
