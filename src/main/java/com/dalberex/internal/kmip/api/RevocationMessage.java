/*
 * Carries free text explaining a revocation and writes it as a tagged text string;
 * RevocationReason places it after the reason code.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Revocation Message text element of a Revoke request.
 */
public class RevocationMessage extends TTLVStructure implements TTLVEncoder {
	String message = null;

	public RevocationMessage() {
		setTag(TTLVTag.TagValues.RevocationMessage);
	}

	public RevocationMessage(String value) {
		this();
		message = value;
	}

	public void setRevocationMessage(String value) {
		message = value;
	}

	@Override
	public String toString() {
		// Returns the raw text, null until one is set.
		return message;
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPTextString(message);
		return ttlvByteStream.toByteArray();
	}
}
