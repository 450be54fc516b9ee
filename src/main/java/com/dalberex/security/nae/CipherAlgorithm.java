/*
 * Thin AlgorithmElement subclass; getName is an alias for getAlgorithmName.
 */
package com.dalberex.security.nae;

/**
 * The algorithm of a cipher or MAC: a full transformation ("AES/CBC/PKCS5Padding") or a MAC
 * name ("HmacSHA256").
 */
class CipherAlgorithm extends AlgorithmElement {

	public CipherAlgorithm(String name) {
		super(name);
	}

	public String getName() {
		return getAlgorithmName();
	}
}
