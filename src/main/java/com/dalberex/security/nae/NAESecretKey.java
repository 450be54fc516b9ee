/*
 * Symmetric key handle whose package setters fill in the algorithm, version, default IV, cache
 * flag and cache time learned for the key.
 */
package com.dalberex.security.nae;

import javax.crypto.SecretKey;

/**
 * A handle to a secret key held by the key server.
 */
@SuppressWarnings("serial")
public class NAESecretKey extends NAEKey implements SecretKey {

	/**
	 * Cache time stamp, seconds since the epoch.
	 */
	private long time = 0;

	NAESecretKey(String name, NAESessionInterface session) {
		super(name, session);
		symmetric = true;
	}

	void setAlgorithm(String algorithm) {
		// Replaces any earlier list with this single algorithm.
		algorithms = new String[] { algorithm };
	}

	void setTime(long time) {
		this.time = time;
	}

	long getTime() {
		return time;
	}

	void setVersion(int version) {
		// The key, current and requested versions all get the same number.
		keyVersion = version;
		currentKeyVersion = version;
		requestedKeyVersion = version;
	}

	void setDefaultIV(String defaultIV) {
		this.defaultIV = defaultIV;
	}

	void setCacheOK(boolean cacheOK) {
		cacheable = cacheOK;
	}
}
