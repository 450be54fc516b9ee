/*
 * Names the two KMIP certificate types with display names. Each value is the ordinal plus one, so
 * PGP has ordinal 1 and value 2.
 */
package com.dalberex.security.nae;

/**
 * KMIP certificate types, declared in value order (CertificateType maps a value v to
 * values()[v - 1]).
 */
public enum KMIPCertificateTypes {
	X509("X.509", 1),
	PGP("PGP", 2);

	private String printName;
	private long value;

	private KMIPCertificateTypes(String printName, long value) {
		this.printName = printName;
		this.value = value;
	}

	public String getPrintName() {
		return printName;
	}

	public long getValue() {
		return value;
	}
}
