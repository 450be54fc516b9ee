package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * A class which describes the certificate issuer distinguished name.
 * 
 */
public class CertificateIssuerDistinguishedName extends TTLVStructure implements TTLVEncoder {

  /**
   * Stays null until the one-argument constructor or the setter sets it. encode passes it to
   * writeKMIPTextString without a check.
   */
  String distinguishedName = null;

  /**
   * Constructor - only sets tag.
   */
  public CertificateIssuerDistinguishedName() {
    super();
    // Every encode writes this tag first, so each constructor has to run this one.
    setTag(TTLVTag.TagValues.CertificateIssuerDistinguishedName);
  }

  /**
   * Constructor
   * 
   * @param certificateIssuerDistinguishedName the certificate issuer distinguished name.
   */
  public CertificateIssuerDistinguishedName(String certificateIssuerDistinguishedName) {
    // Chains to the no-argument constructor so the tag is set before the name is stored.
    this();
    distinguishedName = certificateIssuerDistinguishedName;
  }

  /**
   * Returns the distinguishedName.
   * 
   * @return the distinguishedName
   */
  public String getCertificateIssuerDistinguishedName() {
    return distinguishedName;
  }

  /**
   * Sets the distinguishedName.
   * 
   * @param certificateIssuerDistinguishedName the certificateIssuerDistinguishedName
   */
  public void setCertificateIssuerDistinguishedName(String certificateIssuerDistinguishedName) {
    this.distinguishedName = certificateIssuerDistinguishedName;
  }

  /**
   * Encodes this class to a byte array.
   * 
   * @return a "CertificateIssuerDistinguishedName" to a byte array. Cannot return null.
   * @throws IOException if there is a problem writing to a stream
   */
  public byte[] encode() throws IOException {
    // The tag is written first, then the name as a text string.
    ttlvStream.writeKMIPTag(getTag().getValue());
    ttlvStream.writeKMIPTextString(this.distinguishedName);

    return ttlvByteStream.toByteArray();

  }

}
