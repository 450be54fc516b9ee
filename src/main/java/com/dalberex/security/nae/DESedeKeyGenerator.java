package com.dalberex.security.nae;

/**
 *  The implementation of the KeyGenerator abstract class for the DESede
 *  algorithm.
 *
 *@see NAEKeyGenerator
 */
public class DESedeKeyGenerator extends NAEKeyGenerator {

	/**
	 *  Constructor for the DESedeKeyGenerator.
	 */

	public DESedeKeyGenerator() {
		// Fixes the algorithm name that this generator passes to NAEKeyGenerator.
		super("DESede");
	}
}
