/*
 * Base state for the element classes: the element's tag, and a byte buffer wrapped in a
 * TTLVOutputStream. Subclass encoders write through ttlvStream and take the bytes from
 * ttlvByteStream.
 */
package com.dalberex.internal.ttlv;

import java.io.ByteArrayOutputStream;
import java.util.function.ToLongFunction;

/**
 * Base of the KMIP element classes: holds the element's tag and the stream its encode writes to.
 * Each encode appends to ttlvByteStream, so a second call on the same object repeats the bytes
 * unless the subclass guards against it.
 */
public abstract class TTLVStructure {
	protected ByteArrayOutputStream ttlvByteStream = new ByteArrayOutputStream();
	/**
	 * Wraps the buffer above, so both fields see the same bytes.
	 */
	protected TTLVOutputStream ttlvStream = new TTLVOutputStream(ttlvByteStream);
	private TTLVTag.TagValues tag = null;

	public TTLVStructure() {
	}

	public void setTag(TTLVTag.TagValues tag) {
		this.tag = tag;
	}

	public TTLVTag.TagValues getTag() {
		return tag;
	}

	/**
	 * Looks a wire value up among an enumeration's constants by value, not by position.
	 *
	 * @return the constant, or null for a value not listed
	 */
	protected static <E> E byValue(E[] constants, ToLongFunction<E> wireValue, int value) {
		for (E e : constants) {
			// The cast keeps the low 32 bits, so a wire value above Integer.MAX_VALUE compares as
			// a negative int.
			if ((int) wireValue.applyAsLong(e) == value) {
				return e;
			}
		}
		return null;
	}
}
