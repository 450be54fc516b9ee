package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;
import java.util.Calendar;

/**
 * A class which describes the time of a compromise.
 * 
 */
public class CompromiseDate extends TTLVStructure implements TTLVEncoder {

  /**
   * Null after the no-argument constructor. The setter, the getter and encode all dereference it.
   */
  TimeStamp timeStamp = null;

  /**
   * Constructor - only sets tag.
   */
  public CompromiseDate() {
    super();
    setTag(TTLVTag.TagValues.CompromiseDate);
  }

  public CompromiseDate(Calendar time) {
    this();
    timeStamp = new TimeStamp(time);
  }

  public void setCompromiseDate(Calendar time) {
    timeStamp = new TimeStamp(time);
  }

  /**
   * returns the timeStamp.
   * 
   * @return the timeStamp
   */
  public Calendar getCompromiseDate() {
    return timeStamp.getTimeStamp();
  }

  /**
   * returns the timeStamp.
   * 
   * @return the timeStamp
   */
  public TimeStamp getTimeStamp() {
    return timeStamp;
  }

  /**
   * Encodes this class to a byte array.
   * 
   * @return the "DateTime" encoded as a byte array. Cannot return null.
   * @throws IOException if there is a problem writing to a stream
   */
  public byte[] encode() throws IOException {
    ttlvStream.writeKMIPTag(getTag().getValue());
    ttlvStream.writeKMIPDateTime(timeStamp.getTimeStamp());
    return ttlvByteStream.toByteArray();
  }

}
