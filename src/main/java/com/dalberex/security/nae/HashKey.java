package com.dalberex.security.nae;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * A class intended as a key in a hashtable
 */
public class HashKey
{
   private int opmode;
   private NAEKey key;
   private ChainedOperations chainedOperations;
   private String dbColumnId = null;
   private AlgorithmElement algorithm;
   /**
    * iv is stored but is neither compared in equals nor added to the hash.
    */
   private byte[] iv;
   /** FPE tweak algorithm and data: the server holds them from the header, so they tell batches apart. */
   private String tweak;

   private int cachedHash = 0;

   private static final Logger logger = LogManager.getLogger(Operation.class);

   HashKey(int opmode, NAEKey key, ChainedOperations chainedOperations, 
	   String dbColumnId, AlgorithmElement algorithm, byte[] iv, String tweak) 
   {
      this.tweak = tweak;
      this.opmode = opmode;
      this.key = key;
      this.chainedOperations = chainedOperations;
      this.dbColumnId = dbColumnId;
      this.algorithm = algorithm;
      this.iv = iv;

      // The hash is a sum computed once. Fields are never reassigned, so it stays valid. Null
      // parts add nothing.
      cachedHash = opmode;
      if (key != null) {
         cachedHash += key.keyName.hashCode();
         if (key.isVersioned()) {
	    Integer version = null;
            // -1 means no explicit version, so ask the key for it
            if (key.keyVersion == -1) 
               version = new Integer(key.getKeyVersion());
            else
               version = new Integer(key.keyVersion);

            // Integer.hashCode is the int itself, so version 3 adds 3.
            cachedHash += version.hashCode();
         }
      }
      if (algorithm != null) 
         cachedHash += algorithm.hashCode();

      if (chainedOperations != null)
         cachedHash += chainedOperations.hashCode();

      if (dbColumnId != null)
         cachedHash += dbColumnId.hashCode();
      if (tweak != null)
         cachedHash += tweak.hashCode();
      
   }


   /**
    * Compares the key parameters.
    */
   @Override
   public boolean equals(Object object) 
   {
      if (object == null)
         return false;

      if (! (object instanceof HashKey)) 
         return false;

      HashKey other = (HashKey) object;
      if ( this == null )
         return false;

      if (opmode != other.opmode || !java.util.Objects.equals(tweak, other.tweak))
         return false;

      // key, algorithm and dbColumnId must be null on both sides or set on both sides.
      if (this.key == null && other.key != null)
         return false;
      if (other.key == null && this.key != null)
         return false;

      if (algorithm == null && other.algorithm != null)
         return false;
      if (other.algorithm == null && algorithm != null)
         return false;

      if (dbColumnId == null && other.dbColumnId != null)
         return false;
      if (other.dbColumnId == null && dbColumnId != null)
         return false;

      // With no key, only opmode, null-ness and chainedOperations decide equality.
      if (this.key == null) { // no key
         // we don't need to check the algorithm here
         if (this.chainedOperations != null) {
            if (other.chainedOperations == null)
               return false;
            if (! this.chainedOperations.equal(other.chainedOperations))
               return false;
         } else {
            if (other.chainedOperations != null)
               return false;
         }
      }
      else { //general case
         // With a key, chainedOperations is compared as without one (the hash holds it too).
         // Algorithm uses isSameAs; key and column id use equals.
         if ((chainedOperations == null) != (other.chainedOperations == null)
               || (chainedOperations != null && ! chainedOperations.equal(other.chainedOperations)))
            return false;
         if (other.algorithm != null && ! other.algorithm.isSameAs(algorithm))
            return false;
         if (other.key != null && ! other.key.equals(key)) 
            return false;
         if (other.dbColumnId != null && ! other.dbColumnId.equals(dbColumnId)) 
            return false;
      }
      return true;
   }

   @Override
   public int hashCode()
   {
      return cachedHash;
   }
}
