package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Defines contact information.
 * 
 */
public class ContactInformation extends TTLVStructure implements TTLVEncoder {

  /**
   * Null until set. Encoding before a value is set throws IOException.
   */
  String contactInformation = null;

  /**
   * Constructor.
   */
  public ContactInformation() {
    super();
    setTag(TTLVTag.TagValues.ContactInformation);
  }

  /**
   * Constructor.
   * 
   * @param contactInformation the contactInformation to be set
   */
  public ContactInformation(String contactInformation) {
    this();
    this.contactInformation = contactInformation;
  } 

  /**
   * sets the contactInformation.
   * 
   * @param contactInformation the contactInformation to set
   */
  public void setContactInformation(String contactInformation) {
    this.contactInformation = contactInformation;
  }

  /**
   * returns the contactInformation.
   * 
   * @return the contactInformation
   */
  public String getContactInformation() {
    return contactInformation;
  }

  /**
   * Encodes this class to a byte array.
   * 
   * @return the "ContactInformation" to a byte array. Cannot return null.
   * @throws IOException if there is a problem writing to a stream
   */
  public byte[] encode() throws IOException {
    ttlvStream.writeKMIPTag(getTag().getValue());
    ttlvStream.writeKMIPTextString(contactInformation);
    return ttlvByteStream.toByteArray();
  }

}
