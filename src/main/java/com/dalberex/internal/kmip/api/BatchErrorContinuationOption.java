/*
 * Models the Batch Error Continuation Option as an enum constant. encode writes the constant's
 * KMIP number as a TTLV enumeration, and decoded integers are mapped back to a constant through
 * that same number.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Batch Error Continuation Option enumeration element of a request header.
 */
public class BatchErrorContinuationOption extends TTLVStructure implements TTLVEncoder {
	public enum BatchErrorContinuation {
		/**
		 * These numbers are what encode writes on the wire and what
		 * setBatchErrorContinuationOption matches against.
		 */
		Continue("Continue", 1),
		Stop("Stop", 2),
		Undo("Undo", 3);

		private String printName;
		private long value;

		private BatchErrorContinuation(String printName, long value) {
			this.printName = printName;
			this.value = value;
		}

		public String getPrintName() {
			return printName;
		}

		public long getValue() {
			return value;
		}
	}

	BatchErrorContinuation option = null;

	public BatchErrorContinuationOption() {
		setTag(TTLVTag.TagValues.BatchErrorContinuationOption);
	}

	public BatchErrorContinuationOption(BatchErrorContinuation value) {
		this();
		option = value;
	}

	/**
	 * A value not listed leaves this empty.
	 */
	public void setBatchErrorContinuationOption(int value) {
		// Looks the constant up by its number, so 2 selects Stop.
		option = byValue(BatchErrorContinuation.values(), BatchErrorContinuation::getValue, value);
	}

	@Override
	public String toString() {
		// An empty option prints "unknown" instead of failing.
		return option == null ? "unknown" : option.getPrintName();
	}

	@Override
	public byte[] encode() throws IOException {
		// Refuses to write an empty option, such as the one left after an unlisted number was
		// decoded.
		if (option == null) {
			throw new IOException("BatchErrorContinuationOption cannot be null");
		}
		// the header is encoded again for each message that carries it
		ttlvByteStream.reset();
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPEnumeration(option.getValue());
		return ttlvByteStream.toByteArray();
	}
}
