package com.dalberex.internal.kmip.api;

/**
 * Defines standard KMIP cryptographic algorithms.
 * 
 */
public class CryptographicAlgorithms {

  /**
   * The enumerated values of supported algorithms.
   */

  // 0x 00 00 00 01 DES
  // 0x 00 00 00 02 3 Key Triple DES
  // 0x 00 00 00 03 AES
  // 0x 00 00 00 04 RSA
  // 0x 00 00 00 05 DSA
  // 0x 00 00 00 06 ECDSA
  // 0x 00 00 00 07 HMAC-SHA1
  // 0x 00 00 00 08 HMAC-SHA224
  // 0x 00 00 00 09 HMAC-SHA256
  // 0x 00 00 00 0A HMAC-SHA384
  // 0x 00 00 00 0B HMAC-SHA512
  // 0x 00 00 00 0C HMAC-MD5
  // 0x 00 00 00 0D DH
  // 0x 00 00 00 0E ECDH
  // 0x 00 00 00 0F ECMQV
  // 0x 00 00 00 10 Blowfish
  // 0x 00 00 00 11 Camellia
  // 0x 00 00 00 12 CAST-5
  // 0x 00 00 00 13 IDEA
  // 0x 00 00 00 14 MARS
  // 0x 00 00 00 15 RC2
  // 0x 00 00 00 16 RC4
  // 0x 00 00 00 17 RC5
  // 0x 00 00 00 18 SKIPJACK
  // 0x 00 00 00 19 Twofish
  public static enum Algorithm {

    /**
     * The DES algorithm.
     */
    des("des", 1L),

    /**
     * The triple des algorithm.
     */
    threedes("DESede", 2L),

    /**
     * The AES algorithm.
     */
    aes("aes", 3L),

    /**
     * The RSA algorithm.
     */
    rsa("rsa", 4L),

    /**
     * The DSA algorithm.
     */
    dsa("dsa", 5L),

    /**
     * The ECDSA algorithm.
     */
    ecdsa("ecdsa", 6L),

    /**
     * The HMAC SHA1 algorithm.
     */
    hmacsha1("hmacsha1", 7L),

    /**
     * The HMAC sha224 algorithm.
     */
    hmacsha224("hmacsha224", 8L),

    /**
     * The HMAC sha256 algorithm.
     */
    hmacsha256("hmacsha256", 9L),

    /**
     * The HMAC sha384 algorithm.
     */
    hmacsha384("hmacsha384", 10L),

    /**
     * The HMAC sha512 algorithm.
     */
    hmacsha512("hmacsha512", 11L),

    /**
     * The HMAC md5 algorithm.
     */
    hmacmd5("hmacmd5", 12L),

    dh("dh", 13L),

    ecdh("ecdh", 14L),

    ecmqv("ecmqv", 15L),

    /**
     * The blowfish algorithm.
     */
    blowfish("blowfish", 16L),

    /**
     * Both the constant and its print name use the spelling camelia, and findByName matches only
     * that spelling.
     */
    camelia("camelia", 17L),

    cast5("cast5", 18L),

    idea("idea", 19L),

    mars("mars", 20L),

    rc2("rc2", 21L),

    rc4("rc4", 22L),

    rc5("rc5", 23L),

    skipjack("skipjack", 24L),

    /**
     * The declaration order must keep matching the values 1 to 25 with no gaps.
     * CryptographicAlgorithm.setCryptographicAlgorithm(int) picks values()[index - 1], so add new
     * constants only at the end.
     */
    twofish("twofish", 25L);

    private String printName;
    private long value;

    /**
     * Constructor for this enum.
     * 
     * @param printName the name shown when printed
     * @param value the value of this enum item
     */
    private Algorithm(String printName, long value) {
      this.printName = printName;
      this.value = value;
    }

    /**
     * Returns the name shown when printed.
     * 
     * @return the name shown when printed.
     */
    public String getPrintName() {
      return printName;
    }

    /**
     * returns the string representation.
     * 
     * @return the string representation
     */
    public String toString() {
      // Returns the print name, so threedes prints as "DESede" rather than as its constant name.
      return printName;
    }

    /**
     * returns the value of this enum.
     * 
     * @return the enum value
     */
    public long getValue() {
      return value;
    }
  }

  /**
   * A convenience function to return an Algorithm from a string.
   * 
   * @return the matching Algorithm enum
   */
  public static Algorithm findByName(String s) {
    // The triple DES constant is named threedes while its print name is DESede, so valueOf alone
    // would not find "DESede". This check ignores case.
    if (s.toLowerCase().equals("desede")) {
      return Algorithm.threedes;
    }
    // Matches lower-cased constant names, so "AES" gives aes. An unknown name throws
    // IllegalArgumentException, and a null s throws NullPointerException.
    return Algorithm.valueOf(s.toLowerCase());
  }

}
