/*
 * Handle for a private key held on the server; the constructor marks it non-symmetric, as one half
 * of a pair.
 */
package com.dalberex.security.nae;

import java.security.PrivateKey;

/**
 * A handle to the private half of a key pair held by the key server.
 */
@SuppressWarnings("serial")
public class NAEPrivateKey extends NAEKey implements PrivateKey {

	NAEPrivateKey(String name, NAESessionInterface session) {
		super(name, session);
		symmetric = false;
	}
}
