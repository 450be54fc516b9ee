package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * A class which describes the certificate subject distinguished name.
 * 
 */
public class CertificateSubjectDistinguishedName extends TTLVStructure implements TTLVEncoder {

  /**
   * Null until the one-argument constructor or the setter sets it. encode hands it to
   * writeKMIPTextString as it is.
   */
  String distinguishedName = null;

  /**
   * Constructor - only sets tag.
   */
  public CertificateSubjectDistinguishedName() {
    super();
    setTag(TTLVTag.TagValues.CertificateSubjectDistinguishedName);
  }

  /**
   * Constructor
   * 
   * @param certificateSubjectDistinguishedName the certificate subject distinguished name.
   */
  public CertificateSubjectDistinguishedName(String certificateSubjectDistinguishedName) {
    // Chains to the no-argument constructor so the tag is set before the name is stored.
    this();
    distinguishedName = certificateSubjectDistinguishedName;
  }

  /**
   * Returns the distinguishedName.
   * 
   * @return the distinguishedName
   */
  public String getCertificateSubjectDistinguishedName() {
    return distinguishedName;
  }

  /**
   * Sets the distinguishedName.
   * 
   * @param certificateSubjectDistinguishedName the certificateSubjectDistinguishedName
   */
  public void setCertificateSubjectDistinguishedName(String certificateSubjectDistinguishedName) {
    distinguishedName = certificateSubjectDistinguishedName;
  }

  /**
   * Encodes this class to a byte array.
   * 
   * @return a "CertificateSubjectDistinguishedName" to a byte array. Cannot return null.
   * @throws IOException if there is a problem writing to a stream
   */
  public byte[] encode() throws IOException {
    // The tag is written first, then the name as a text string.
    ttlvStream.writeKMIPTag(getTag().getValue());
    ttlvStream.writeKMIPTextString(distinguishedName);

    return ttlvByteStream.toByteArray();

  }

}
