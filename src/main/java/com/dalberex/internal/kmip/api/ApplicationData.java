/*
 * Holds one text value under the ApplicationData tag and writes it as a KMIP text string;
 * ApplicationSpecificInformation encodes it as its second member.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

public class ApplicationData extends TTLVStructure implements TTLVEncoder {
	String applicationData = null;

	// Constructors
	public ApplicationData() {
		this.setTag(TTLVTag.TagValues.ApplicationData);
	}

	public ApplicationData(String appData) {
		this();
		this.setDataValue(appData);
	}

	// Setters and getters for data value
	public void setDataValue(String appData) {
		this.applicationData = appData;
	}
	/**
	 * Has the same effect as setDataValue, because both assign the one field.
	 */
	public void setApplicationData(String data) {
		applicationData = data;
	}

	public String getDataValue() {
		return this.applicationData;
	}
	
	@Override
	public String toString() {
		return applicationData;
	}

	// Encoder
	@Override
	public byte[] encode() throws IOException {
		// Writes the tag first and then the text held at call time; toString returns that same
		// text, which is null until a setter runs.
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPTextString(applicationData);

		return ttlvByteStream.toByteArray();
	}
}
