package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * A class which describes the certificate subject alternative name.
 * 
 */
public class CertificateSubjectAlternativeName extends TTLVStructure implements TTLVEncoder {

  /**
   * Null until the one-argument constructor or the setter sets it. encode hands it to
   * writeKMIPTextString as it is.
   */
  String alternativeName = null;

  /**
   * Constructor - only sets tag.
   */
  public CertificateSubjectAlternativeName() {
    super();
    setTag(TTLVTag.TagValues.CertificateSubjectAlternativeName);
  }

  /**
   * Constructor
   * 
   * @param certificateSubjectAlternativeName the certificate subject alternative name.
   */
  public CertificateSubjectAlternativeName(String certificateSubjectAlternativeName) {
    // Chains to the no-argument constructor so the tag is set before the name is stored.
    this();
    alternativeName = certificateSubjectAlternativeName;
  }

  /**
   * Returns the alternativeName.
   * 
   * @return the alternativeName
   */
  public String getCertificateSubjectAlternativeName() {
    return alternativeName;
  }

  /**
   * Sets the alternativeName.
   * 
   * @param certificateSubjectAlternativeName the CertificateSubjectAlternativeName
   */
  public void setCertificateSubjectAlternativeName(String certificateSubjectAlternativeName) {
    this.alternativeName = certificateSubjectAlternativeName;
  }

  /**
   * Encodes this class to a byte array.
   * 
   * @return a "CertificateSubjectAlternativeName" to a byte array. Cannot return null.
   * @throws IOException if there is a problem writing to a stream
   */
  public byte[] encode() throws IOException {
    // The tag is written first, then the name as a text string.
    ttlvStream.writeKMIPTag(getTag().getValue());
    ttlvStream.writeKMIPTextString(this.alternativeName);

    return ttlvByteStream.toByteArray();

  }

}
