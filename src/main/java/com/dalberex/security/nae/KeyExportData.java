/*
 * Carries one exported key version with its fingerprint and its material as text. The fields are
 * package-private and are set once, through the package-private constructor.
 */
package com.dalberex.security.nae;

/**
 * One exported version of a key: hex material for secret keys, text (PEM or Base64) for
 * asymmetric keys and certificates.
 */
public class KeyExportData {

	int keyVersion;
	String fingerprint;
	String keyData;

	KeyExportData(int keyVersion, String fingerprint, String keyData) {
		this.keyVersion = keyVersion;
		this.fingerprint = fingerprint;
		this.keyData = keyData;
	}

	public int getKeyVersion() {
		return keyVersion;
	}

	public String getFingerprint() {
		return fingerprint;
	}

	public String getKeyData() {
		return keyData;
	}
}
