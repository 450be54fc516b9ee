/*
 * Builds one batch item from an operation, an optional batch id and a payload; RequestMessage
 * encodes it each time the message is encoded, and the cached bytes make those later calls return
 * the first result.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * One operation of a Request Message: Operation, the Unique Batch Item ID if one was set, and the
 * Request Payload (empty if none was set). The bytes are kept after the first encode, because
 * the payload's elements cannot be encoded twice; a setter called afterwards drops them.
 */
public class RequestBatchItem extends TTLVStructure implements TTLVEncoder {
	Operation operation = null;
	BatchItemId batchId = null;
	RequestPayload requestPayload = null;
	byte[] encoded = null;

	public RequestBatchItem() {
		setTag(TTLVTag.TagValues.BatchItem);
	}

	public RequestBatchItem(OperationTypes.OperationType operation) {
		this();
		this.operation = new Operation(operation);
	}

	public void setOperation(Operation operation) {
		this.operation = operation;
		encoded = null;
	}

	public BatchItemId getBatchId() {
		return batchId;
	}

	public void setBatchId(BatchItemId id) {
		batchId = id;
		encoded = null;
	}

	/**
	 * Stores the decimal text of id, the form responses are matched by.
	 */
	public void setBatchId(int id) {
		// Example: 42 is stored as the two bytes of the text 42, and -1 as the bytes of -1.
		setBatchId(new BatchItemId(Integer.toString(id).getBytes()));
	}

	/**
	 * The decoder's name for setBatchId.
	 */
	public void setBatchItemId(BatchItemId id) {
		// Routing through setBatchId also clears the cached bytes.
		setBatchId(id);
	}

	public void setRequestPayload(RequestPayload payload) {
		requestPayload = payload;
		encoded = null;
	}

	@Override
	public String toString() {
		return String.valueOf(operation) + " " + batchId;
	}

	@Override
	public byte[] encode() throws IOException {
		if (encoded == null) {
			// Resetting first keeps leftovers from an earlier write out of the cached bytes.
			ttlvByteStream.reset();
			// An unset payload is replaced by an empty RequestPayload, so the item always carries
			// a payload member.
			ttlvStream.writeKMIPStructure(getTag().getValue(), operation, batchId,
					requestPayload != null ? requestPayload : new RequestPayload());
			encoded = ttlvByteStream.toByteArray();
		}
		return encoded;
	}
}
