/*
 * Collects the header fields of a request and writes them as one structure, defaulting to protocol
 * version 1.1. The Batch Count comes from an explicit setting if present, else from itemCount,
 * which RequestMessage fills just before encoding.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Request Header: Protocol Version (KMIP 1.1), the optional Batch Error Continuation and Batch
 * Order options, and the Batch Count.
 */
public class RequestHeader extends TTLVStructure implements TTLVEncoder {
	/**
	 * Every header starts at 1.1 unless setProtocolVersion replaces it.
	 */
	ProtocolVersion protocolVersion = new ProtocolVersion(1, 1);
	BatchErrorContinuationOption batchErrorContinuationOption = null;
	BatchOrderOption batchOrderOption = null;
	BatchCount batchCount = null;
	/**
	 * The count RequestMessage sends when none was set here.
	 */
	int itemCount = 0;

	public RequestHeader() {
		setTag(TTLVTag.TagValues.RequestHeader);
	}

	public void setProtocolVersion(ProtocolVersion version) {
		protocolVersion = version;
	}

	public void setBatchErrorContinuationOption(BatchErrorContinuationOption option) {
		batchErrorContinuationOption = option;
	}

	public void setBatchOrderOption(BatchOrderOption option) {
		batchOrderOption = option;
	}

	/**
	 * Wraps the int in a new BatchCount, overriding the count RequestMessage supplies.
	 */
	public void setBatchCount(int count) {
		batchCount = new BatchCount(count);
	}

	public void setBatchCount(BatchCount count) {
		batchCount = count;
	}

	/**
	 * Other header fields (Authentication, Time Stamp, ...) are not used and are dropped.
	 */
	public void add(TTLVEncoder member) {
	}

	@Override
	public byte[] encode() throws IOException {
		// the header is encoded again for each message that carries it
		ttlvByteStream.reset();
		// Example: a message with 3 items and no count set sends 3; after setBatchCount(5) it
		// sends 5 whatever the item count.
		ttlvStream.writeKMIPStructure(getTag().getValue(), protocolVersion, batchErrorContinuationOption,
				batchOrderOption, batchCount != null ? batchCount : new BatchCount(itemCount));
		return ttlvByteStream.toByteArray();
	}
}
