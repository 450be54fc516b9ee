package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVType;

import java.io.IOException;
import java.util.Calendar;

/**
 * Activation Date encoded as a DateTime item whose value bytes come from TimeStamp.
 */
public class ActivationDate extends TTLVStructure implements TTLVEncoder {
	TimeStamp timeStamp = null;

	// Constructors
	public ActivationDate() {
		this.setTag(TTLVTag.TagValues.ActivationDate);
	}

	public ActivationDate(Calendar cal) {
		this();
		timeStamp = new TimeStamp(cal);
	}

	// Getters and Setters
	public void setActivationDate(Calendar cal) {
		// Requires construction with a Calendar, because the no-argument constructor leaves
		// timeStamp null.
		timeStamp.setTimeStamp(cal);
	}

	public Calendar getActivationDate() {
		return timeStamp.getTimeStamp();
	}

	public TimeStamp getTimeStamp() {
		return timeStamp;
	}

	// Encoder
	@Override
	public byte[] encode() throws IOException {
		// Writes the tag, the DateTime type, the length of the TimeStamp bytes, then those bytes.
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPType(TTLVType.TTLVtypes.DateTime);

		byte[] b = timeStamp.encode();
		ttlvStream.writeKMIPLength(b.length);
		ttlvStream.write(b);

		return ttlvByteStream.toByteArray();
	}
}
