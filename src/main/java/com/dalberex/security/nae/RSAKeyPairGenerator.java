/*
 * Names RSA as the algorithm for the shared key pair generator base.
 */
package com.dalberex.security.nae;

/**
 * RSA key pairs generated on the key server.
 */
public class RSAKeyPairGenerator extends AbstractNAEKeyPairGenerator {

	public RSAKeyPairGenerator() {
		super("RSA");
	}
}
