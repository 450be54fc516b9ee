package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.security.nae.KMIPCertificateRequestTypes;

import java.io.IOException;

/**
 * A class which describes the certificate request type.
 * 
 */
public class CertificateRequestType extends TTLVStructure implements TTLVEncoder {

  /**
   * Null until set. encode refuses to write anything while it is null.
   */
  KMIPCertificateRequestTypes.CertificateRequestType type = null;

  /**
   * Constructor - only sets tag.
   */
  public CertificateRequestType() {
    super();
    setTag(TTLVTag.TagValues.CertificateRequestType);
  }

  /**
   * Constructor
   * 
   * @param type the certificate request type 
   */
  public CertificateRequestType(KMIPCertificateRequestTypes.CertificateRequestType type) {
    this();
    this.type = type;
  }

  /**
   * Returns the certificate request type.
   * 
   * @return the type
   */
  public KMIPCertificateRequestTypes.CertificateRequestType getCertificateRequestType() {
    return this.type;
  }

  /**
   * Sets the certificate request type.
   *
   * @param type the certificate request type to set
   */
  public void setCertificateRequestType(KMIPCertificateRequestTypes.CertificateRequestType type) {
    this.type = type;
  }

  /**
   * index is 1-based, so 1 selects the first declared constant. 0, or a value above the number of
   * constants, throws ArrayIndexOutOfBoundsException. The mapping holds only while declaration
   * order follows the enumeration values.
   */
  public CertificateRequestType(int index) {
    this();
    KMIPCertificateRequestTypes.CertificateRequestType [] types = KMIPCertificateRequestTypes.CertificateRequestType.values();
    this.type = types[index-1];
  }

  /**
   * Returns a String representation of this object.
   * 
   * @return a String representation of this object. Cannot return null.
   */
  public String toString() {
    // Throws NullPointerException while type is null.
    return type.getPrintName();
  }

  /**
   * Encodes this class to a byte array.
   * 
   * @return a "CertificateRequestType" to a byte array. Cannot return null.
   * @throws IOException if there is a problem writing to a stream
   */
  public byte[] encode() throws IOException {
    // Checked before any byte is written, so a failed encode leaves the stream untouched.
    if (this.type == null) {
      throw new IOException("Certificate Request Type cannot be null");
    }
    ttlvStream.writeKMIPTag(getTag().getValue());
    ttlvStream.writeKMIPEnumeration(type.getValue());

    return ttlvByteStream.toByteArray();

  }

}
