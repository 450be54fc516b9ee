package com.dalberex.security.nae;

/**
 * This class is a symmetric key generator for AES key.
 */
public class AESKeyGenerator extends NAEKeyGenerator {
	/**
	 * This constructor is called by the JCE framework to instantiate this key
	 * generator. This constructor should never be called directly.
	 * KeyGenerator.getInstance() should be called instead.
	 */
	public AESKeyGenerator() {
		// Every key from this generator gets the algorithm name "AES".
		super("AES");
	}
}
