/*
 * Holds one KeyVersionInfo entry of a key info reply: the version number, its state, the default
 * IV and the fingerprint. KeyInfoResponseProcessor builds these entries, and LocalKey looks them
 * up by version.
 */
package com.dalberex.security.nae;

/**
 * What the key server tells of one version of a key.
 */
public class KeyInfoData {

	int keyVersion;
	/**
	 * "Active", "Restricted" or "Retired"; null for a key that is not versioned.
	 */
	String keyVersionState;
	/**
	 * hex
	 */
	String defaultIV;
	String fingerprint;

	KeyInfoData(int keyVersion, String keyVersionState, String defaultIV, String fingerprint) {
		this.keyVersion = keyVersion;
		this.keyVersionState = keyVersionState;
		this.defaultIV = defaultIV;
		this.fingerprint = fingerprint;
	}

	public int getKeyVersion() {
		return keyVersion;
	}

	public String getKeyVersionState() {
		return keyVersionState;
	}

	public String getDefaultIV() {
		return defaultIV;
	}

	public String getFingerprint() {
		return fingerprint;
	}
}
