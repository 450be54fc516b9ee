package com.dalberex.security.nae;

import com.dalberex.internal.xml.XMLException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;

/**
 *  The implementation of the MAC abstract class for
 *  the HMAC256 algorithm.
 *
 *@see NAEHMac
 */

public class HmacSHA256 extends NAEHMac
{
   /**
    * One CipherAlgorithm is shared by every instance.
    */
   private static final CipherAlgorithm sha256Algorithm = new CipherAlgorithm(
      "HmacSHA256");

   /**
    * Constructor for HmacSHA256
    *
    * @param secretKey the secret key
    */
   public HmacSHA256(Key secretKey)
      throws InvalidKeyException, InvalidAlgorithmParameterException 
   {
      opType = macOperation;
      // Algorithm and operation type are set before engineInit, which gets no parameter spec.
      this.algorithm = sha256Algorithm;
      engineInit(secretKey, null);
   }

  /**
   * Process a set of data chunks in one round.
   * 
   * @param originals the data chunks
   * @exception IOException
   * @exception XMLException
   * @exception GeneralSecurityException
   * @return an array of Macs, one for each input chunk
   */
  @Override
  public byte[][] doFinalBulk (byte originals[][])
    throws IOException, XMLException, GeneralSecurityException
  {
    return super.doFinalBulk(originals);
  }

   /**
    * A MAC is valid only at exactly 32 bytes, or 35 for versioned keys (32 plus 3 version bytes).
    */
   @Override
   boolean isValidMacLength(int macLength)
   {
      if (key.isVersioned())
	 return macLength == 35;
      else
	 return macLength == 32;
   }

   @Override
   protected int engineGetMacLength()
   {
      if (key.isVersioned()) {
	 // 32 for sha256 + 3 bytes for versioning
	 return 35;
      } else {
	 return 32;
      }
   }	
}
