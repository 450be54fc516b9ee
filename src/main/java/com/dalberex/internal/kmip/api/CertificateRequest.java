package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVUtil;

import java.io.IOException;

/**
 * A class which describes the certificate request.
 * 
 */
public class CertificateRequest extends TTLVStructure implements TTLVEncoder {

  /**
   * This field is public. The constructor stores a copy, but the setter and the getter share the
   * array with the caller.
   */
  public byte[] certificateRequest = null;

  /**
   * Constructor - only sets tag.
   */
  public CertificateRequest() {
    super();
    setTag(TTLVTag.TagValues.CertificateRequest);
  }

  /**
   * Constructor
   * 
   * @param certificateRequest the byte array of the certificate request
   */
  public CertificateRequest(byte[] certificateRequest) {
    // Copies the caller's bytes so later changes to that array do not reach this object. A null
    // argument throws NullPointerException.
    this();
    this.certificateRequest = new byte[certificateRequest.length];
    System.arraycopy(certificateRequest, 0, this.certificateRequest, 0, certificateRequest.length);
  }

  /**
   * Returns the certificateRequest.
   * 
   * @return the certificateRequest
   */
  public byte[] getCertificateRequest() {
    return this.certificateRequest;
  }

  /**
   * Sets the certificateRequest.
   *
   * @param certificateRequest the certificateRequest to set
   */
  public void setDigestValue(byte[] certificateRequest) {
    // Stores the caller's array itself, without copying it.
    this.certificateRequest = certificateRequest;
  }

  /**
   * Returns a String representation of this object.
   * 
   * @return a String representation of this object. Cannot return null.
   */
  public String toString() {
    return TTLVUtil.toHexString(certificateRequest);
  }

  /**
   * Encodes this class to a byte array.
   * 
   * @return a "CertificateRequest" to a byte array. Cannot return null.
   * @throws IOException if there is a problem writing to a stream
   */
  public byte[] encode() throws IOException {
    ttlvStream.writeKMIPTag(getTag().getValue());
    // The tag is written first, then the bytes as a byte string.
    ttlvStream.writeKMIPByteString(this.certificateRequest);

    return ttlvByteStream.toByteArray();

  }

}
