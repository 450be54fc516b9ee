/*
 * Holds a public key fingerprint as the bytes of its string form, compares two fingerprints byte
 * by byte, and writes those bytes between Fingerprint tags to a stream.
 */
package com.dalberex.security.nae;

import java.io.IOException;
import java.io.OutputStream;

/**
 *  Class for representing a parsed public key fingerprint.
 *
 */
public class Fingerprint
{
   byte[] data;

   private static final byte[] startTag = DalberexProvider.toByteArray(
      "<Fingerprint>");
   private static final byte[] endTag = DalberexProvider.toByteArray(
      "</Fingerprint>\n");

   /**
    * c'tor
    */
   public Fingerprint(String s)
   {
      if (s == null)
         throw new IllegalArgumentException("Null fingerprint");

      data = DalberexProvider.toByteArray(s);
   }

   /**
    * Are fingerprints equal
    */

   public boolean equal(Fingerprint that)
   {
      // Differing lengths cannot match, and this check keeps the loop below within both arrays.
      if (this.data.length != that.data.length)
         return false;

      for (int i = 0; i < this.data.length; ++i)
         if (this.data[i] != that.data[i])
            return false;

      return true;
   }

   /**
    * Write as XML element
    */

   public void write(OutputStream os) throws IOException
   {
      os.write(startTag);
      // The stored bytes go out as they are, without the Base64 step used for custom attribute
      // values.
      os.write(data);
      os.write(endTag);
   }
}
