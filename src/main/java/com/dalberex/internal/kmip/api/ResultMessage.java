/*
 * Holds the text a server sent to explain a failure and writes it back as a tagged text string;
 * callers read it through getResultMessage.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Result Message text element: the server's explanation of a failed batch item.
 */
public class ResultMessage extends TTLVStructure implements TTLVEncoder {
	String message = null;

	public ResultMessage() {
		setTag(TTLVTag.TagValues.ResultMessage);
	}

	public String getResultMessage() {
		return message;
	}

	public void setResultMessage(String value) {
		message = value;
	}

	@Override
	public String toString() {
		// Returns the raw text, null until one is set.
		return message;
	}

	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPTextString(message);
		return ttlvByteStream.toByteArray();
	}
}
