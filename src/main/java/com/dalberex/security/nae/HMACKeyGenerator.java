package com.dalberex.security.nae;

/**
 * Implementation of the KeyGenerator abstract class for the HMAC algorithm
 * 
 */
public class HMACKeyGenerator extends NAEKeyGenerator
{

   public HMACKeyGenerator() 
   {
      // The generator without a suffix uses SHA-1 as its hash.
      super("HmacSHA1");
   }

}
