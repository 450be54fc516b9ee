package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Define cryptographic algorithms.
 * 
 */
public class CryptographicAlgorithm extends TTLVStructure implements TTLVEncoder {

  /**
   * Null until set. toString and encode dereference it without a check.
   */
  CryptographicAlgorithms.Algorithm algorithm = null;

  /**
   * Constructor.
   */
  public CryptographicAlgorithm() {
    super();
    setTag(TTLVTag.TagValues.CryptographicAlgorithm);
  }

  /**
   * Constructor.
   * 
   * @param algorithm the cryptographicAlgorithm to be set
   */
  public CryptographicAlgorithm(CryptographicAlgorithms.Algorithm algorithm) {
    this();
    this.algorithm = algorithm;
  }

  /**
   * Returns the cryptographicAlgorithm.
   * 
   * @return the cryptographicAlgorithm
   */
  public CryptographicAlgorithms.Algorithm getCryptographicAlgorithm() {
    return algorithm;
  }

  /**
   * Sets the cryptographicAlgorithm.
   * 
   * @param cryptographicAlgorithm the cryptographicAlgorithm to set
   */
  public void setCryptographicAlgorithm(CryptographicAlgorithms.Algorithm cryptographicAlgorithm) {
    this.algorithm = cryptographicAlgorithm;
  }

  /**
   * sets the cryptographicAlgorithm.
   * 
   * @param index the cryptographicAlgorithm to set
   */
  public void setCryptographicAlgorithm(int index) {
    // index is 1-based. For example, 3 selects algorithms[2], which is aes, and its value is also 3. 0, or
    // anything above 25, throws ArrayIndexOutOfBoundsException.
    CryptographicAlgorithms.Algorithm[] algorithms = CryptographicAlgorithms.Algorithm.values();
    this.algorithm = algorithms[index - 1];
  }

  /**
   * Returns a String representation of this object.
   * 
   * @return a String representation of this object. Cannot return null.
   */
  public String toString() {
    return algorithm.getPrintName();
  }

  /**
   * Encodes this class to a byte array.
   * 
   * @return the "CryptographicAlgorithm" encoded as a byte array. Cannot return null.
   * @throws IOException if there is a problem writing to a stream
   */
  public byte[] encode() throws IOException {
    ttlvStream.writeKMIPTag(getTag().getValue());
    // The enumeration value comes from algorithm.getValue(), not from the ordinal.
    ttlvStream.writeKMIPEnumeration(algorithm.getValue());
    return ttlvByteStream.toByteArray();
  }

}
