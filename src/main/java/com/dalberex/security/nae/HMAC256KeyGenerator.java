package com.dalberex.security.nae;

/**
 * Implementation of the KeyGenerator abstract class for the HMAC256 algorithm
 * 
 */
public class HMAC256KeyGenerator extends NAEKeyGenerator
{

   public HMAC256KeyGenerator() 
   {
      // Fixes the algorithm name that this generator passes to NAEKeyGenerator.
      super("HmacSHA256");
   }

}
