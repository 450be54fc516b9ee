/*
 * Collects an operation's argument elements in a list and writes them, in insertion order, as the
 * members of one tagged structure; with nothing added it is the empty payload RequestBatchItem
 * falls back on.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Request Payload: the operation's arguments, encoded in the order added.
 */
public class RequestPayload extends TTLVStructure implements TTLVEncoder {
	ArrayList<TTLVEncoder> payload = new ArrayList<TTLVEncoder>();

	public RequestPayload() {
		setTag(TTLVTag.TagValues.RequestPayload);
	}

	public void add(TTLVEncoder item) {
		payload.add(item);
	}

	@Override
	public String toString() {
		// Prints the list's own toString, for example [a, b] for two elements.
		return payload.toString();
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPStructure(getTag().getValue(), payload.toArray(new TTLVEncoder[0]));
		return ttlvByteStream.toByteArray();
	}
}
