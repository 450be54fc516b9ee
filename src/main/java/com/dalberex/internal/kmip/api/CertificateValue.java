package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVUtil;

import java.io.IOException;

/**
 * A class which describes the certificate value.
 * 
 */
public class CertificateValue extends TTLVStructure implements TTLVEncoder {

  /**
   * This field is public, so callers can bypass the copying setters. The getter also returns this
   * array itself.
   */
  public byte[] certificateValue = null;

  /**
   * Constructor - only sets tag.
   */
  public CertificateValue() {
    super();
    setTag(TTLVTag.TagValues.CertificateValue);
  }

  /**
   * Constructor
   * 
   * @param certificateValue the byte array of the certificate value
   */
  public CertificateValue(byte[] certificateValue) {
    this();
    // Stores a copy, so later changes to the caller's array do not reach this object. A null
    // argument throws NullPointerException.
    this.certificateValue = new byte[certificateValue.length];
    System.arraycopy(certificateValue, 0, this.certificateValue, 0, certificateValue.length);
  }

  /**
   * Returns the certificateValue.
   * 
   * @return the certificateValue
   */
  public byte[] getCertificateValue() {
    return certificateValue;
  }

  /**
   * Sets the certificateValue.
   *
   * @param certificateValue the certificateValue to set
   */
  public void setDigestValue(byte[] certificateValue) {
    // Makes the same copy as setCertificateValue, under the other name.
    this.certificateValue = new byte[certificateValue.length];
    System.arraycopy(certificateValue, 0, this.certificateValue, 0, certificateValue.length);
  }

  /**
   * Sets the certificateValue.
   *
   * @param certificateValue the certificateValue to set
   */
  public void setCertificateValue(byte[] certificateValue) {
    // Stores a copy, so later changes to the caller's array do not affect this value. A null
    // argument throws NullPointerException.
    this.certificateValue = new byte[certificateValue.length];
    System.arraycopy(certificateValue, 0, this.certificateValue, 0, certificateValue.length);
  }

  /**
   * Returns a String representation of this object.
   * 
   * @return a String representation of this object. Cannot return null.
   */
  public String toString() {
    return TTLVUtil.toHexString(certificateValue);
  }

  /**
   * Encodes this class to a byte array.
   * 
   * @return a "CertificateValue" to a byte array. Cannot return null.
   * @throws IOException if there is a problem writing to a stream
   */
  public byte[] encode() throws IOException {
    ttlvStream.writeKMIPTag(getTag().getValue());
    ttlvStream.writeKMIPByteString(certificateValue);

    return ttlvByteStream.toByteArray();

  }

}
