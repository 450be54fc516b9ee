package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;
import java.util.Calendar;

/**
 * A class which describes the date of a compromise occurrence.
 * 
 */
public class CompromiseOccurenceDate extends TTLVStructure implements TTLVEncoder {

  /**
   * Null after the no-argument constructor. The setter, the getter and encode all dereference it,
   * so only the Calendar constructor leaves a usable object.
   */
  TimeStamp timeStamp = null;

  /**
   * Constructor - only sets tag.
   */
  public CompromiseOccurenceDate() {
    super();
    setTag(TTLVTag.TagValues.CompromiseOccurrenceDate);
  }

  public CompromiseOccurenceDate(Calendar time) {
    this();
    timeStamp = new TimeStamp(time);
  }

  public void setCompromiseOccurenceDate(Calendar time) {
    timeStamp = new TimeStamp(time);
  }

  /**
   * returns the timeStamp.
   * 
   * @return the timeStamp
   */
  public Calendar getCompromiseOccurenceDate() {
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
