/*
 * Wraps one OperationTypes.OperationType constant and writes it as a tagged enumeration; requests
 * build it from a constant, while decoded responses set it from the raw number.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Operation enumeration element of a batch item, also listed in Query responses.
 */
public class Operation extends TTLVStructure implements TTLVEncoder {
	OperationTypes.OperationType operationType = null;

	public Operation() {
		setTag(TTLVTag.TagValues.Operation);
	}

	public Operation(OperationTypes.OperationType value) {
		this();
		operationType = value;
	}

	public OperationTypes.OperationType getOperationType() {
		return operationType;
	}

	/**
	 * A value not listed leaves this empty.
	 */
	public void setOperation(int value) {
		// For example, 0x0A selects Get and toString prints Get; 0x1F is past the last listed
		// value, so toString prints unknown.
		operationType = byValue(OperationTypes.OperationType.values(), OperationTypes.OperationType::getValue, value);
	}

	@Override
	public String toString() {
		return operationType == null ? "unknown" : operationType.getPrintName();
	}

	@Override
	public byte[] encode() throws IOException {
		// Encoding an unmatched operation fails here rather than writing a number that no constant
		// lists.
		if (operationType == null) {
			throw new IOException("Operation cannot be null");
		}
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPEnumeration(operationType.getValue());
		return ttlvByteStream.toByteArray();
	}
}
