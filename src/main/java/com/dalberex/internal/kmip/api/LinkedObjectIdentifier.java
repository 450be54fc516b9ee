/*
 * Carries the unique identifier a Link refers to and writes it as a tagged text string; it can be
 * filled through the constructor or the setter.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Linked Object Identifier text element: the unique identifier a Link points at.
 */
public class LinkedObjectIdentifier extends TTLVStructure implements TTLVEncoder {
	String identifier = null;

	public LinkedObjectIdentifier() {
		setTag(TTLVTag.TagValues.LinkedObjectIdentifier);
	}

	public LinkedObjectIdentifier(String value) {
		this();
		identifier = value;
	}

	public void setLinkedObjectIdentifier(String value) {
		identifier = value;
	}

	@Override
	public String toString() {
		// Returns the raw identifier, so printing an unset element gives null rather than a
		// placeholder.
		return identifier;
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPTextString(identifier);
		return ttlvByteStream.toByteArray();
	}
}
