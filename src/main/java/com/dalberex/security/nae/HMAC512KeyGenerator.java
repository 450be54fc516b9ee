package com.dalberex.security.nae;

/**
 * Implementation of the KeyGenerator abstract class for the HMAC512 algorithm
 * 
 */
public class HMAC512KeyGenerator extends NAEKeyGenerator
{

   public HMAC512KeyGenerator() 
   {
      // Fixes the algorithm name that this generator passes to NAEKeyGenerator.
      super("HmacSHA512");
   }
}
