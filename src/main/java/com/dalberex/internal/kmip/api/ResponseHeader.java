/*
 * Receives the decoded version, time stamp and batch count of a response and can write them back
 * as one structure; members it has no setter for go to add and are lost.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Response Header: Protocol Version, Time Stamp and Batch Count.
 */
public class ResponseHeader extends TTLVStructure implements TTLVEncoder {
	ProtocolVersion protocolVersion = null;
	TimeStamp timeStamp = null;
	BatchCount batchCount = null;

	public ResponseHeader() {
		setTag(TTLVTag.TagValues.ResponseHeader);
	}

	public void setProtocolVersion(ProtocolVersion version) {
		protocolVersion = version;
	}

	public void setTimeStamp(TimeStamp timeStamp) {
		this.timeStamp = timeStamp;
	}

	public void setBatchCount(BatchCount count) {
		batchCount = count;
	}

	/**
	 * Header fields of later KMIP versions are not used and are dropped.
	 */
	public void add(TTLVEncoder member) {
	}

	@Override
	public String toString() {
		// Each part uses its own toString, so an unset version or count prints as null.
		return "version " + protocolVersion + ", " + batchCount + " items";
	}

	@Override
	public byte[] encode() throws IOException {
		// Order is version, time stamp, count.
		ttlvStream.writeKMIPStructure(getTag().getValue(), protocolVersion, timeStamp, batchCount);
		return ttlvByteStream.toByteArray();
	}
}
