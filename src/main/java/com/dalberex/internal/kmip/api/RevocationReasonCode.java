/*
 * Holds one KMIPRevocationReasons value as the Revocation Reason Code element. The value is set
 * from an enum constant, or from the raw number read off the wire, and is written back as a tag
 * plus an Enumeration. A number that matches no constant leaves reason null; toString then shows
 * "unknown" and encode refuses it with an IOException.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.security.nae.KMIPRevocationReasons;
import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Revocation Reason Code enumeration element inside a Revocation Reason.
 */
public class RevocationReasonCode extends TTLVStructure implements TTLVEncoder {
	KMIPRevocationReasons reason = null;

	public RevocationReasonCode() {
		setTag(TTLVTag.TagValues.RevocationReasonCode);
	}

	public RevocationReasonCode(KMIPRevocationReasons value) {
		this();
		reason = value;
	}

	/**
	 * A value not listed leaves this empty.
	 */
	public void setRevocationReasonCode(int value) {
		// The number is compared with getValue of each KMIPRevocationReasons constant.
		reason = byValue(KMIPRevocationReasons.values(), KMIPRevocationReasons::getValue, value);
	}

	@Override
	public String toString() {
		return reason == null ? "unknown" : reason.getPrintName();
	}

	@Override
	public byte[] encode() throws IOException {
		if (reason == null) {
			throw new IOException("RevocationReasonCode cannot be null");
		}
		ttlvStream.writeKMIPTag(getTag().getValue());
		// The enum's numeric value is written as a 4-byte Enumeration padded to 8 bytes.
		ttlvStream.writeKMIPEnumeration(reason.getValue());
		return ttlvByteStream.toByteArray();
	}
}
