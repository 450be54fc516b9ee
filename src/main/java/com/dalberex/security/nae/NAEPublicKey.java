/*
 * Handle for a public key held on the server; the constructor marks it non-symmetric, as one half
 * of a pair.
 */
package com.dalberex.security.nae;

import java.security.PublicKey;

/**
 * A handle to the public half of a key pair held by the key server.
 */
@SuppressWarnings("serial")
public class NAEPublicKey extends NAEKey implements PublicKey {

	NAEPublicKey(String name, NAESessionInterface session) {
		super(name, session);
		symmetric = false;
	}
}
