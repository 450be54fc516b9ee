package com.dalberex.security.nae;

/**
 *  The implementation of the KeyGenerator abstract class for the DES algorithm.
 *
 *@see NAEKeyGenerator
 */
public class DESKeyGenerator extends NAEKeyGenerator {

	/**
	 *  Constructor for the DESKeyGenerator.
	 */

	public DESKeyGenerator() {
		// Fixes the algorithm name that this generator passes to NAEKeyGenerator.
		super("DES");
	}

}
