/*
 * Names the KMIP certificate request types, each with a print name and its numeric protocol value.
 */
package com.dalberex.security.nae;

/**
 * KMIP certificate request types.
 */
public class KMIPCertificateRequestTypes {

	/**
	 * Declared in value order, since CertificateRequestType maps a value v to values()[v - 1].
	 */
	public enum CertificateRequestType {
		/**
		 * Each value is the ordinal plus one: CRMF has ordinal 0 and value 1.
		 */
		CRMF("CRMF", 1),
		PKCS10("PKCS#10", 2),
		PEM("PEM", 3),
		PGP("PGP", 4);

		private String printName;
		private long value;

		private CertificateRequestType(String printName, long value) {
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
}
