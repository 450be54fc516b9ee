/*
 * Pairs a reason code with an optional message for a Revoke request and writes them as one
 * structure; the constructor takes the code, and the message is added by its setter.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Revocation Reason structure: the Revocation Reason Code, then an optional Revocation Message.
 */
public class RevocationReason extends TTLVStructure implements TTLVEncoder {
	RevocationReasonCode revocationReasonCode = null;
	RevocationMessage revocationMessage = null;

	public RevocationReason() {
		setTag(TTLVTag.TagValues.RevocationReason);
	}

	public RevocationReason(RevocationReasonCode code) {
		this();
		revocationReasonCode = code;
	}

	public void setRevocationReasonCode(RevocationReasonCode code) {
		revocationReasonCode = code;
	}

	public void setRevocationMessage(RevocationMessage message) {
		revocationMessage = message;
	}

	@Override
	public String toString() {
		// Only the code is printed, and an unset code prints as null.
		return String.valueOf(revocationReasonCode);
	}

	@Override
	public byte[] encode() throws IOException {
		// Code precedes message in the output.
		ttlvStream.writeKMIPStructure(getTag().getValue(), revocationReasonCode, revocationMessage);
		return ttlvByteStream.toByteArray();
	}
}
