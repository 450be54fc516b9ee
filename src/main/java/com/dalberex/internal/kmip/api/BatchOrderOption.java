/*
 * Holds the Batch Order Option flag of a request header and writes it as a TTLV boolean under its
 * tag.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Batch Order Option boolean of a request header: true asks the server to run the items in order.
 */
public class BatchOrderOption extends TTLVStructure implements TTLVEncoder {
	/**
	 * Stays false until set, so an option that is never set does not ask for ordered execution.
	 */
	boolean batchOrderOption;

	public BatchOrderOption() {
		setTag(TTLVTag.TagValues.BatchOrderOption);
	}

	public BatchOrderOption(boolean option) {
		this();
		batchOrderOption = option;
	}

	public void setBatchOrderOption(boolean option) {
		batchOrderOption = option;
	}

	@Override
	public String toString() {
		// Prints "true" or "false".
		return Boolean.toString(batchOrderOption);
	}

	@Override
	public byte[] encode() throws IOException {
		// the header is encoded again for each message that carries it
		ttlvByteStream.reset();
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPBoolean(batchOrderOption);
		return ttlvByteStream.toByteArray();
	}
}
