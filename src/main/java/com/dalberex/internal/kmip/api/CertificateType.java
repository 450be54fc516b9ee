package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.security.nae.KMIPCertificateTypes;

import java.io.IOException;

/**
 * Describes the type of certificate.
 * 
 */
public class CertificateType extends TTLVStructure implements TTLVEncoder {

  /**
   * Filled once for the class, so the index setter does not rebuild the values() array on each
   * call.
   */
  private static KMIPCertificateTypes[] types = KMIPCertificateTypes.values();
  KMIPCertificateTypes certificateType;

  /**
   * Constructor.
   */
  public CertificateType() {
    super();
    setTag(TTLVTag.TagValues.CertificateType);
  }

  /**
   * Constructor.
   * 
   * @param certificateType the certificateType to be set
   */
  public CertificateType(KMIPCertificateTypes certificateType) {
    this();
    this.certificateType = certificateType;
  }

  /**
   * returns the certificateType.
   * 
   * @return the certificateType
   */
  public KMIPCertificateTypes getCertificateType() {
    return certificateType;
  }


  /**
   * sets the certificateType.
   * 
   * @param certificateType the certificateType to set
   */
  public void setCertificateType(KMIPCertificateTypes certificateType) {
    this.certificateType = certificateType;
  }

  /**
   * sets the certificateType.
   * 
   * @param index the certificateType to set
   */
  public void setCertificateType(int index) {
    // index is 1-based, so 1 selects types[0]. 0, or anything above types.length, throws
    // ArrayIndexOutOfBoundsException. This relies on the declaration order matching the
    // enumeration values.
    this.certificateType = types[index - 1];

  }


  /**
   * Returns a String representation of this object.
   * 
   * @return a String representation of this object. Cannot return null.
   */
  public String toString() {
    // Throws NullPointerException until a type has been set.
    return certificateType.getPrintName();
  }


  /**
   * Encodes this class to a byte array.
   * 
   * @return a "CertificateType" to a byte array. Cannot return null.
   * @throws IOException if there is a problem writing to a stream
   */
  public byte[] encode() throws IOException {
    ttlvStream.writeKMIPTag(getTag().getValue());
    // certificateType must already be set, because it is used here without a null check.
    ttlvStream.writeKMIPEnumeration(certificateType.getValue());

    return ttlvByteStream.toByteArray();

  }

}
