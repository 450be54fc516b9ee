package com.dalberex.security.nae;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

import javax.crypto.Mac;
import javax.crypto.MacSpi;
import javax.crypto.NoSuchPaddingException;

/**
 *
 * Class NAEMac provides the functionality of a message authentication code(MAC) algorithm.
 * A MAC provides a way to check the integrity of information transmitted over or stored in an unreliable medium, 
 * based on a secret key shared between the parties.
 * 
 * Supported algorithms are HmacMD2, HmacMD5, HmacSHA1, HmacSHA256, HmacSHA384, HmacSHA512,
 * DalberexKHash and DalberexHMac, together with the Verify variants of the Hmac and DalberexHMac algorithms.
 * 
 * To create a NAEMac object, use the static method getNAEMacInstance, for example:
 * 
 * NAEMac.getNAEMacInstance("DalberexHMac", "DalberexProvider");
 * NAEMac.getNAEMacInstance("DalberexHMacVerify", "DalberexProvider");
 * NAEMac.getNAEMacInstance("DalberexKHash", "DalberexProvider");
 * 
 * The message to compute the MAC on is passed with setMessage, which hands it on to the
 * NAEHMac object of the chosen algorithm.
 * 
 */
public class NAEMac extends Mac {
    /**
     * Stays empty until setMessage accepts a value.
     */
    String message = "";
	MacSpi macSpi = null;
	
	/**
	 * One field per algorithm. Each constructor fills only the field matching its delegate type,
	 * so the rest stay null.
	 */
	NAEHMac.HmacMD2 hmacMD2;
	NAEHMac.HmacMD5 hmacMD5;
	NAEHMac.HmacSHA1 hmacSHA1;
	NAEHMac.HmacSHA256 hmacSHA256;
	NAEHMac.HmacSHA384 hmacSHA384;
	NAEHMac.HmacSHA512 hmacSHA512;
	NAEHMac.DalberexKHash dalberexKHash;
	NAEHMac.DalberexHMac dalberexHMac;
	NAEHMac.DalberexHMacVerify dalberexHMacVerify;
	NAEHMac.HmacMD2Verify hmacMD2Verify;
	NAEHMac.HmacMD5Verify hmacMD5Verify;
	NAEHMac.HmacSHA1Verify hmacSHA1Verify;
	NAEHMac.HmacSHA256Verify hmacSHA256Verify;
	NAEHMac.HmacSHA384Verify hmacSHA384Verify;
	NAEHMac.HmacSHA512Verify hmacSHA512Verify;
	/**
	 * Picks the delegate that setMessage forwards to. It stays null when the constructor receives
	 * a null name.
	 */
	String transformation;
	
	/**
     * Creates a Mac object.
     *
     * @param macSpi the delegate
     * @param provider the provider
     * @param transformation the algorithm
     */
	protected NAEMac(MacSpi macSpi, Provider provider, String transformation) {
        // Only macSpi is set here. The typed delegate fields all stay null.
        super(macSpi, provider, transformation);
        
        this.macSpi = macSpi;
		if (transformation != null) this.transformation = transformation;
    }
	
	/**
	 * Each typed constructor keeps its delegate in its own field, so setMessage can call
	 * setCipherMessage, which MacSpi does not declare.
	 */
	protected NAEMac(NAEHMac.HmacMD2 hmacMD2, Provider provider, String transformation) {
		super(hmacMD2,provider,transformation);
		this.hmacMD2 = hmacMD2;
		if (transformation != null)
			this.transformation = transformation;
	}
	
	protected NAEMac(NAEHMac.HmacMD5 hmacMD5, Provider provider, String transformation) {
		super(hmacMD5,provider,transformation);
		this.hmacMD5 = hmacMD5;
		if (transformation != null)
			this.transformation = transformation;
	}
	
	protected NAEMac(NAEHMac.HmacSHA1 hmacSHA1, Provider provider, String transformation) {
		super(hmacSHA1,provider,transformation);
		this.hmacSHA1 = hmacSHA1;
		if (transformation != null)
			this.transformation = transformation;
	}
	
	protected NAEMac(NAEHMac.HmacSHA256 hmacSHA256, Provider provider, String transformation) {
		super(hmacSHA256,provider,transformation);
		this.hmacSHA256 = hmacSHA256;
		if (transformation != null)
			this.transformation = transformation;
	}
	
	protected NAEMac(NAEHMac.HmacSHA384 hmacSHA384, Provider provider, String transformation) {
		super(hmacSHA384,provider,transformation);
		this.hmacSHA384 = hmacSHA384;
		if (transformation != null)
			this.transformation = transformation;
	}
	
	protected NAEMac(NAEHMac.HmacSHA512 hmacSHA512, Provider provider, String transformation) {
		super(hmacSHA512,provider,transformation);
		this.hmacSHA512 = hmacSHA512;
		if (transformation != null)
			this.transformation = transformation;
	}
	
	protected NAEMac(NAEHMac.DalberexKHash dalberexKHash, Provider provider, String transformation) {
		super(dalberexKHash,provider,transformation);
		this.dalberexKHash = dalberexKHash;
		if (transformation != null)
			this.transformation = transformation;
	}
	
	protected NAEMac(NAEHMac.DalberexHMac dalberexHMac, Provider provider, String transformation) {
		super(dalberexHMac,provider,transformation);
		this.dalberexHMac = dalberexHMac;
		if (transformation != null)
			this.transformation = transformation;
	}
	
	protected NAEMac(NAEHMac.DalberexHMacVerify dalberexHMacVerify, Provider provider, String transformation) {
		super(dalberexHMacVerify,provider,transformation);
		this.dalberexHMacVerify = dalberexHMacVerify;
		if (transformation != null)
			this.transformation = transformation;
	}	
	
	protected NAEMac(NAEHMac.HmacMD2Verify hmacMD2Verify, Provider provider, String transformation) {
		super(hmacMD2Verify,provider,transformation);
		this.hmacMD2Verify = hmacMD2Verify;
		if (transformation != null)
			this.transformation = transformation;
	}
	
	protected NAEMac(NAEHMac.HmacMD5Verify hmacMD5Verify, Provider provider, String transformation) {
		super(hmacMD5Verify,provider,transformation);
		this.hmacMD5Verify = hmacMD5Verify;
		if (transformation != null)
			this.transformation = transformation;
	}
	
	protected NAEMac(NAEHMac.HmacSHA1Verify hmacSHA1Verify, Provider provider, String transformation) {
		super(hmacSHA1Verify,provider,transformation);
		this.hmacSHA1Verify = hmacSHA1Verify;
		if (transformation != null)
			this.transformation = transformation;
	}
	
	protected NAEMac(NAEHMac.HmacSHA256Verify hmacSHA256Verify, Provider provider, String transformation) {
		super(hmacSHA256Verify,provider,transformation);
		this.hmacSHA256Verify = hmacSHA256Verify;
		if (transformation != null)
			this.transformation = transformation;
	}
	
	protected NAEMac(NAEHMac.HmacSHA384Verify hmacSHA384Verify, Provider provider, String transformation) {
		super(hmacSHA384Verify,provider,transformation);
		this.hmacSHA384Verify = hmacSHA384Verify;
		if (transformation != null)
			this.transformation = transformation;
	}
	
	protected NAEMac(NAEHMac.HmacSHA512Verify hmacSHA512Verify, Provider provider, String transformation) {
		super(hmacSHA512Verify,provider,transformation);
		this.hmacSHA512Verify = hmacSHA512Verify;
		if (transformation != null)
			this.transformation = transformation;
	}
	
	/**
     * Creates a Mac object.
     *
     */

    public NAEMac() {
        // Delegate, provider and transformation are all null.
        this((MacSpi) null, (Provider) null, null);
    }
	
	
    /**
     * Get the message .
     * 
     * @return the message.
     */
    public String getMessage() {
        return this.message ;
    }

    /**
     * Set the message the user wants to calculate the Hash on. This Hash then can be used to verify the 
     * data integerity.
     *
     * @param message the message to be used; at most 1024 characters.
     * @throws NAEException if the message is null, empty or too long.
     */
    public void setMessage(String message) throws NAEException {
    	 // Accepts 1 to 1024 characters. An empty string and a 1025-character message are both
    	 // rejected before anything is stored.
    	 if (message == null || message.length() == 0) { 
         	throw new NAEException("Crypto message is empty.");
         } else if (message.length() > 1024) {
        	throw new NAEException("Crypto message is too long.");			
         } else { 
        	 // The message is stored here before it is forwarded to the delegate.
        	 this.message = message;
        	
        	 // Names are matched exactly and case-sensitively against transformation. The delegate
        	 // used is the field the constructor filled for that same name. The final branch
        	 // handles HmacSHA512Verify and any name not listed before it.
        	 if (transformation.equals("HmacMD2")) 
        		 this.hmacMD2.setCipherMessage(message);
        	 else if (transformation.equals("HmacMD5"))
        		 this.hmacMD5.setCipherMessage(message);
        	 else if (transformation.equals("HmacSHA1"))
        		 this.hmacSHA1.setCipherMessage(message);
        	 else if (transformation.equals("HmacSHA256"))
        		 this.hmacSHA256.setCipherMessage(message);
        	 else if (transformation.equals("HmacSHA384"))
        		 this.hmacSHA384.setCipherMessage(message);
        	 else if (transformation.equals("HmacSHA512"))
        		 this.hmacSHA512.setCipherMessage(message);
        	 else if (transformation.equals("DalberexKHash"))
        		 this.dalberexKHash.setCipherMessage(message);
        	 else if (transformation.equals("DalberexHMac"))
        		 this.dalberexHMac.setCipherMessage(message);
        	 else if (transformation.equals("DalberexHMacVerify"))
        		 this.dalberexHMacVerify.setCipherMessage(message);
        	
        	 else if (transformation.equals("HmacMD2Verify")) 
        		 this.hmacMD2Verify.setCipherMessage(message);
        	 else if (transformation.equals("HmacMD5Verify"))
        		 this.hmacMD5Verify.setCipherMessage(message);
        	 else if (transformation.equals("HmacSHA1Verify"))
        		 this.hmacSHA1Verify.setCipherMessage(message);
        	 else if (transformation.equals("HmacSHA256Verify"))
        		 this.hmacSHA256Verify.setCipherMessage(message);
        	 else if (transformation.equals("HmacSHA384Verify"))
        		 this.hmacSHA384Verify.setCipherMessage(message);
        	 else 
        		 this.hmacSHA512Verify.setCipherMessage(message);
        
		}
    }
	
    /**
     * Convenience method, that returns a NAEMac object that implements the specified Message Authentication Code 
     * algorithm.
     * It behaves in the same way as the getInstance methods of JCE Mac class, except that
     * it returns a NAEMac, which extends from JCE Mac class.
     *
     * @param transformation the name of the requested Message Authentication Code algorithm, one of
     * HmacMD2, HmacMD5, HmacSHA1, HmacSHA256, HmacSHA384, HmacSHA512 (each also with the suffix Verify),
     * DalberexKHash, DalberexHMac or DalberexHMacVerify.
     * @param provider the name of the provider.
     *
     * @return the new NAEMac object.
     *
     * @throws NoSuchAlgorithmException if no Provider supports  Message Authentication Code implementation for the specified algorithm.
     * 
     * @throws NoSuchProviderException if the specified provider is not registered in the security provider list.
     * 
     * @throws NoSuchPaddingException if transformation contains a padding scheme that is not available.
     *
     */
    public static NAEMac getNAEMacInstance(String transformation,  String provider) 
    throws NoSuchAlgorithmException,  NoSuchProviderException, NoSuchPaddingException {
    	
    	// resolves the provider and fails early if the transformation is not supported
    	Mac m = Mac.getInstance(transformation, provider);
    	
    	// algo is always the same string as transformation.
    	String algo = null;
		  if (transformation != null) {
		  	algo = transformation;
		  }
		  
		  // The lookup above is used only for its Provider. The returned object wraps a new
		  // NAEHMac delegate, not the one inside m. Matching here is exact and case-sensitive, so
		  // a name that the lookup accepts but that is not spelled as listed ends at the throw
		  // below.
		  if (algo.equals("HmacMD2")) {
			  return new NAEMac(new NAEHMac.HmacMD2(), m.getProvider(), transformation);
		  }
		  else if (algo.equals("HmacMD2Verify")) {
			  return new NAEMac(new NAEHMac.HmacMD2Verify(), m.getProvider(), transformation);
		  }
		  else if (algo.equals("HmacMD5")) {
			  return new NAEMac(new NAEHMac.HmacMD5(), m.getProvider(), transformation);
		  }
		  else if (algo.equals("HmacMD5Verify")) {
			  return new NAEMac(new NAEHMac.HmacMD5Verify(), m.getProvider(), transformation);
		  }
		  else if (algo.equals("HmacSHA1")) {
			  return new NAEMac(new NAEHMac.HmacSHA1(), m.getProvider(), transformation);
		  }
		  else if (algo.equals("HmacSHA1Verify")) {
			  return new NAEMac(new NAEHMac.HmacSHA1Verify(), m.getProvider(), transformation);
		  }
		  else if (algo.equals("HmacSHA256")) {
			  return new NAEMac(new NAEHMac.HmacSHA256(), m.getProvider(), transformation);
		  }
		  else if (algo.equals("HmacSHA256Verify")) {
			  return new NAEMac(new NAEHMac.HmacSHA256Verify(), m.getProvider(), transformation);
		  }
		  else if (algo.equals("HmacSHA384")) {
			  return new NAEMac(new NAEHMac.HmacSHA384(), m.getProvider(), transformation);
		  }
		  else if (algo.equals("HmacSHA384Verify")) {
			  return new NAEMac(new NAEHMac.HmacSHA384Verify(), m.getProvider(), transformation);
		  }
		  else if (algo.equals("HmacSHA512")) {
			  return new NAEMac(new NAEHMac.HmacSHA512(), m.getProvider(), transformation);
		  }
		  else if (algo.equals("HmacSHA512Verify")) {
			  return new NAEMac(new NAEHMac.HmacSHA512Verify(), m.getProvider(), transformation);
		  }
		  else if (algo.equals("DalberexKHash")) {
			  return new NAEMac(new NAEHMac.DalberexKHash(), m.getProvider(), transformation);
		  }
		  else if (algo.equals("DalberexHMac")) {
			  return new NAEMac(new NAEHMac.DalberexHMac(), m.getProvider(), transformation);
		  }
		  else if (algo.equals("DalberexHMacVerify")) {
			  return new NAEMac(new NAEHMac.DalberexHMacVerify(), m.getProvider(), transformation);
		  }
		  // Reached for any name the provider lookup accepted that is not one of the fifteen
		  // listed.
		  throw new NoSuchAlgorithmException(algo);
    	
    }
    

}
