/*
 * Immutable pair of a key store alias and its password, handed to a TLS session in place of the
 * configured values; both are kept exactly as given.
 */
package com.dalberex.security.nae;

/**
 * The client certificate of a session over TLS: its alias in the key store and its password.
 * They take the place of the configured Client_Cert_Alias and Client_Cert_Passphrase.
 */
public class NAEClientCertificate {

	private final String alias;
	private final String password;

	public NAEClientCertificate(String alias, String password) {
		this.alias = alias;
		this.password = password;
	}

	public String getAlias() {
		return alias;
	}

	public String getPassword() {
		return password;
	}
}
