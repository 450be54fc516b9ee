/*
 * Holds a correlation string under the AsynchronousCorrelationValue tag and writes it as a KMIP
 * text string. Unlike the classes beside it, it declares no TTLVEncoder interface and instead
 * carries the runtime KMIPElement marker. Its encode still uses the same tag-then-text layout.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.kmip.annotation.KMIPElement;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

@KMIPElement
public class AsynchronousCorrelationValue extends TTLVStructure {
	String asynchronousCorrelationValue;

	// Constructors
	public AsynchronousCorrelationValue() {
		this.setTag(TTLVTag.TagValues.AsynchronousCorrelationValue);
	}

	public AsynchronousCorrelationValue(String value) {
		this();
		this.asynchronousCorrelationValue = value;
	}

	// Getters and Setters
	public String getAsynchronousCorrelationValue() {
		return asynchronousCorrelationValue;
	}

	@Override
	public String toString() {
		return asynchronousCorrelationValue;
	}

	public void setAsynchronousCorrelationValue(String asynchronousCorrelationValue) {
		this.asynchronousCorrelationValue = asynchronousCorrelationValue;
	}

	// Encoder
	public byte[] encode() throws IOException {
		// The string is read here, so a value that was never set goes into writeKMIPTextString as
		// null.
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPTextString(asynchronousCorrelationValue);

		return ttlvByteStream.toByteArray();
	}
}
