/*
 * Holds a decoded response: the header set separately and the batch items the decoder hands to
 * add, kept in arrival order. Callers walk getResponseBatchItems to read each result; encode
 * writes the header then the items.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Response Message: a Response Header and one batch item per request item.
 */
public class ResponseMessage extends TTLVStructure implements TTLVEncoder {
	ResponseHeader responseHeader = null;
	ArrayList<ResponseBatchItem> responseBatchItems = new ArrayList<ResponseBatchItem>();

	public ResponseMessage() {
		setTag(TTLVTag.TagValues.ResponseMessage);
	}

	public void setResponseHeader(ResponseHeader header) {
		responseHeader = header;
	}

	/**
	 * The decoder passes each batch item here.
	 */
	public void add(TTLVEncoder item) {
		// Any member other than a ResponseBatchItem throws ClassCastException, so the header must
		// arrive through setResponseHeader.
		responseBatchItems.add((ResponseBatchItem) item);
	}

	public ArrayList<ResponseBatchItem> getResponseBatchItems() {
		return responseBatchItems;
	}

	@Override
	public String toString() {
		// Only the items are printed; the header is left out.
		return responseBatchItems.toString();
	}

	@Override
	public byte[] encode() throws IOException {
		ArrayList<TTLVEncoder> members = new ArrayList<TTLVEncoder>();
		members.add(responseHeader);
		members.addAll(responseBatchItems);
		ttlvStream.writeKMIPStructure(getTag().getValue(), members.toArray(new TTLVEncoder[0]));
		return ttlvByteStream.toByteArray();
	}
}
