/*
 * Assembles a full request: the header first, then each batch item in the order added, written as
 * one tagged structure. Before writing, encode copies the item count into the header so its Batch
 * Count matches the items actually sent.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Request Message: a Request Header and one or more batch items. encode may run more than once
 * on the same message (a saved batch is sent later with a new header) and gives the same bytes.
 */
public class RequestMessage extends TTLVStructure implements TTLVEncoder {
	RequestHeader requestHeader = new RequestHeader();
	ArrayList<RequestBatchItem> batchItems = new ArrayList<RequestBatchItem>();

	public RequestMessage() {
		setTag(TTLVTag.TagValues.RequestMessage);
	}

	public RequestHeader getRequestHeader() {
		return requestHeader;
	}

	public void setRequestHeader(RequestHeader header) {
		requestHeader = header;
	}

	public void addBatchItem(RequestBatchItem item) {
		batchItems.add(item);
	}

	/**
	 * The decoder passes each batch item here.
	 */
	public void add(TTLVEncoder item) {
		// The cast throws ClassCastException if the decoder passes anything other than a
		// RequestBatchItem.
		addBatchItem((RequestBatchItem) item);
	}

	public ArrayList<RequestBatchItem> getBatchItems() {
		return batchItems;
	}

	/**
	 * The header's Batch Count is the number of items unless a count was set on the header.
	 */
	@Override
	public byte[] encode() throws IOException {
		// Resetting lets a second encode return the same bytes instead of appending to the first.
		ttlvByteStream.reset();
		// Must come before the header is encoded inside writeKMIPStructure; with 2 items it
		// becomes 2.
		requestHeader.itemCount = batchItems.size();
		ArrayList<TTLVEncoder> members = new ArrayList<TTLVEncoder>();
		members.add(requestHeader);
		members.addAll(batchItems);
		ttlvStream.writeKMIPStructure(getTag().getValue(), members.toArray(new TTLVEncoder[0]));
		return ttlvByteStream.toByteArray();
	}
}
