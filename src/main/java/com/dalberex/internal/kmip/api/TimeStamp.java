/*
 * Wraps a Calendar as a TTLV date-time item: encode writes the TimeStamp tag and then the
 * calendar's date-time, while toString renders it as month.day.year hours:minutes:seconds.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class  TimeStamp extends TTLVStructure implements TTLVEncoder {

    public TimeStamp(Calendar c) {
	this();
	timeStamp = c;
    } 
    
    
    public TimeStamp() {
	setTag(TTLVTag.TagValues.TimeStamp);
    }
    
    public Calendar getTimeStamp() {
	return timeStamp;
    }

    public void setTimeStamp(Calendar value) {
	timeStamp = value;
    }
    
    
    
    @Override
    public String toString() {
		// The no-arg constructor leaves timeStamp null, so setTimeStamp must run before this;
		// calling getTime on null throws NullPointerException.
		return dateFormat.format(timeStamp.getTime());
    }

    
    @Override
    public byte[] encode() throws IOException {
	ttlvStream.writeKMIPTag(getTag().getValue());
	ttlvStream.writeKMIPDateTime(timeStamp); 
	return ttlvByteStream.toByteArray();
    }

    public  Calendar timeStamp = null;
    SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd.yyyy HH:mm:ss");

}
