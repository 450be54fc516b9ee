package com.dalberex.security.nae;

/**
 * Implementation of the KeyGenerator abstract class for the HMAC384 algorithm
 * 
 */
public class HMAC384KeyGenerator extends NAEKeyGenerator
{

   public HMAC384KeyGenerator() 
   {
      // Fixes the algorithm name that this generator passes to NAEKeyGenerator.
      super("HmacSHA384");
   }

}
