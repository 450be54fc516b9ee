/*
 * Holds an archive time as a TimeStamp built from a Calendar and writes it under the ArchiveDate
 * tag as a KMIP DateTime. The Calendar constructor runs the no-arg one first, so the tag is set on
 * every path.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;
import java.util.Calendar;

/**
 * Archive Date encoded as a DateTime item holding the time of its TimeStamp.
 */
public class ArchiveDate extends TTLVStructure implements TTLVEncoder {
	TimeStamp timeStamp = null;

	// Constructors
	public ArchiveDate() {
		this.setTag(TTLVTag.TagValues.ArchiveDate);
	}

	public ArchiveDate(Calendar cal) {
		this();
		timeStamp = new TimeStamp(cal);
	}

	// Getters and Setters
	public void setArchiveDate(Calendar cal) {
		timeStamp = new TimeStamp(cal);
	}

	/**
	 * Throws NullPointerException when no Calendar was given, because timeStamp starts null;
	 * encode needs the same.
	 */
	public Calendar getArchiveDate() {
		return timeStamp.getTimeStamp();
	}

	public TimeStamp getTimeStamp() {
		return timeStamp;
	}

	// Encoder
	@Override
	public byte[] encode() throws IOException {
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPDateTime(timeStamp.getTimeStamp());

		return ttlvByteStream.toByteArray();
	}
}
