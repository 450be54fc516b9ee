/*
 * Receives the parts of one decoded result through its setters and exposes them to the caller, who
 * checks the status and reads the payload or the failure message. encode writes the parts back in
 * protocol order, and add discards any member the decoder has no setter for.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * One result of a Response Message: Operation, Unique Batch Item ID, Result Status, Result Reason
 * and Result Message (on failure) and the Response Payload. Absent parts are null.
 */
public class ResponseBatchItem extends TTLVStructure implements TTLVEncoder {
	Operation operation = null;
	/**
	 * Paired with the request item's id to tell which request this result answers.
	 */
	BatchItemId batchId = null;
	ResultStatus resultStatus = null;
	ResultReason resultReason = null;
	ResultMessage resultMessage = null;
	ResponsePayload responsePayload = null;

	public ResponseBatchItem() {
		setTag(TTLVTag.TagValues.BatchItem);
	}

	public Operation getOperation() {
		return operation;
	}

	public void setOperation(Operation operation) {
		this.operation = operation;
	}

	public BatchItemId getBatchId() {
		return batchId;
	}

	public void setBatchItemId(BatchItemId id) {
		batchId = id;
	}

	public ResultStatus getResultStatus() {
		return resultStatus;
	}

	public void setResultStatus(ResultStatus status) {
		resultStatus = status;
	}

	public void setResultReason(ResultReason reason) {
		resultReason = reason;
	}

	public ResultMessage getResultMessage() {
		return resultMessage;
	}

	public void setResultMessage(ResultMessage message) {
		resultMessage = message;
	}

	public ResponsePayload getResponsePayload() {
		return responsePayload;
	}

	public void setResponsePayload(ResponsePayload payload) {
		responsePayload = payload;
	}

	/**
	 * Other members (Message Extension) are not used and are dropped.
	 */
	public void add(TTLVEncoder member) {
	}

	@Override
	public String toString() {
		// Null parts print as null; for example, an item with only a status set reads null null:
		// followed by the status.
		return operation + " " + batchId + ": " + resultStatus;
	}

	@Override
	public byte[] encode() throws IOException {
		// Written as operation, id, status, reason, message, payload, the order the fields are
		// declared in.
		ttlvStream.writeKMIPStructure(getTag().getValue(), operation, batchId, resultStatus, resultReason,
				resultMessage, responsePayload);
		return ttlvByteStream.toByteArray();
	}
}
