/*
 * Maps a decoded status number to a KMIPResultStatuses.Statuses constant, which callers read
 * through getResultStatus, and writes the constant's value back as a tagged enumeration.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.security.nae.KMIPResultStatuses;
import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Result Status enumeration element of a response batch item.
 */
public class ResultStatus extends TTLVStructure implements TTLVEncoder {
	KMIPResultStatuses.Statuses status = null;

	public ResultStatus() {
		setTag(TTLVTag.TagValues.ResultStatus);
	}

	/**
	 * Null when the status was never set or its number matched no constant, so check before
	 * comparing.
	 */
	public KMIPResultStatuses.Statuses getResultStatus() {
		return status;
	}

	/**
	 * A value not listed leaves this empty.
	 */
	public void setResultStatus(int value) {
		status = byValue(KMIPResultStatuses.Statuses.values(), KMIPResultStatuses.Statuses::getValue, value);
	}

	@Override
	public String toString() {
		return status == null ? "unknown" : status.getPrintName();
	}

	@Override
	public byte[] encode() throws IOException {
		// An unmatched status can be printed as unknown but not re-encoded.
		if (status == null) {
			throw new IOException("ResultStatus cannot be null");
		}
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPEnumeration(status.getValue());
		return ttlvByteStream.toByteArray();
	}
}
