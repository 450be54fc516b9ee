package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Defines cryptographic length.
 * 
 */
public class CryptographicLength extends TTLVStructure implements TTLVEncoder {

  /**
   * Defaults to 0, and encode writes that value as it is when no length was set.
   */
  int length = 0;

  /**
   * Constructor.
   */
  public CryptographicLength() {
    super();
    setTag(TTLVTag.TagValues.CryptographicLength);
  }

  /**
   * Constructor
   * 
   * @param cryptographicLength the cryptographicLength to be set
   */
  public CryptographicLength(int cryptographicLength) {
    this();
    this.length = cryptographicLength;
  }

  /**
   * Constructor.
   * 
   * @param cryptographicLength the cryptographicLength to be set
   */
  public CryptographicLength(Integer cryptographicLength) {
    this();
    // Unboxing a null Integer here throws NullPointerException.
    this.length = cryptographicLength;
  }

  /**
   * Returns the length.
   * 
   * @return the length
   */
  public int getCryptographicLength() {
    return length;
  }


  /**
   * Sets the length.
   * 
   * @param cryptographicLength the cryptographicLength to set
   */
  public void setCryptographicLength(int cryptographicLength) {
    this.length = cryptographicLength;
  }


  /**
   * Sets the length.
   * 
   * @param cryptographicLength the cryptographicLength to set
   */
  public void setCryptographicLength(Integer cryptographicLength) {
    // Unboxing a null Integer here throws NullPointerException.
    this.length = cryptographicLength;
  }

  /**
   * Returns a String representation of this object.
   * 
   * @return a String representation of this object. Cannot return null.
   */
  public String toString() {
    return Integer.toString(length);
  }

  /**
   * Encodes this class to a byte array.
   * 
   * @return the "CryptographicLength" to a byte array. Cannot return null.
   * @throws IOException if there is a problem writing to a stream
   */
  public byte[] encode() throws IOException {
    ttlvStream.writeKMIPTag(getTag().getValue());
    // Written as a KMIP integer, with no range check on the value.
    ttlvStream.writeKMIPInteger(length);
    return ttlvByteStream.toByteArray();
  }
}
