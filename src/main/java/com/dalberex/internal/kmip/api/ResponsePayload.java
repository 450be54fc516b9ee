/*
 * Holds whatever a response operation returned, in arrival order, and offers a search for the
 * managed object among them; encode writes the list back as one tagged structure.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Response Payload: everything the operation returned, in the order received. It has no
 * set&lt;Member&gt; methods, so the decoder passes every member to add.
 */
public class ResponsePayload extends TTLVStructure implements TTLVEncoder {
	ArrayList<Object> payload = new ArrayList<Object>();

	public ResponsePayload() {
		setTag(TTLVTag.TagValues.ResponsePayload);
	}

	public void add(TTLVEncoder item) {
		payload.add(item);
	}

	public ArrayList<Object> getAllResponsePayload() {
		return payload;
	}

	/**
	 * The first managed object in the payload, or null.
	 */
	public ManagedObject getManagedObject() {
		// Example: a payload of an identifier element followed by a PublicKey returns that
		// PublicKey; a payload without any managed object returns null.
		for (Object o : payload) {
			if (o instanceof ManagedObject) {
				return (ManagedObject) o;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return payload.toString();
	}

	@Override
	public byte[] encode() throws IOException {
		// Every element came in through add, which only takes TTLVEncoder, so the array copy
		// succeeds.
		ttlvStream.writeKMIPStructure(getTag().getValue(), payload.toArray(new TTLVEncoder[0]));
		return ttlvByteStream.toByteArray();
	}
}
