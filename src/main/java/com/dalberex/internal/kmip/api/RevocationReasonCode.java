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
	 * Looks the wire value up by value, not by position; a value not listed leaves this empty.
	 */
	public void setRevocationReasonCode(int value) {
		reason = null;
		for (KMIPRevocationReasons e : KMIPRevocationReasons.values()) {
			if ((int) e.getValue() == value) {
				reason = e;
			}
		}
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
		ttlvStream.writeKMIPEnumeration(reason.getValue());
		return ttlvByteStream.toByteArray();
	}
}
