/*
 * Lists the KMIP key format types, each with a readable print name and its numeric value.
 */
package com.dalberex.security.nae;

/**
 * KMIP key format types.
 */
public class KMIPKeyFormatTypes {

	public enum KeyFormatType {
		/**
		 * Values run from 0x01 to 0x13 in declaration order with no gap, so each value is the
		 * ordinal plus one; TransparentSymmetricKey has ordinal 6 and value 0x07. getValue returns
		 * a long, although every value fits an int.
		 */
		Raw("Raw", 0x01),
		Opaque("Opaque", 0x02),
		PKCS1("PKCS#1", 0x03),
		PKCS8("PKCS#8", 0x04),
		X509("X.509", 0x05),
		ECPrivateKey("ECPrivateKey", 0x06),
		TransparentSymmetricKey("Transparent Symmetric Key", 0x07),
		TransparentDSAPrivateKey("Transparent DSA Private Key", 0x08),
		TransparentDSAPublicKey("Transparent DSA Public Key", 0x09),
		TransparentRSAPrivateKey("Transparent RSA Private Key", 0x0A),
		TransparentRSAPublicKey("Transparent RSA Public Key", 0x0B),
		TransparentDHPrivateKey("Transparent DH Private Key", 0x0C),
		TransparentDHPublicKey("Transparent DH Public Key", 0x0D),
		TransparentECDSAPrivateKey("Transparent ECDSA Private Key", 0x0E),
		TransparentECDSAPublicKey("Transparent ECDSA Public Key", 0x0F),
		TransparentECDHPrivateKey("Transparent ECDH Private Key", 0x10),
		TransparentECDHPublicKey("Transparent ECDH Public Key", 0x11),
		TransparentECMQVPrivateKey("Transparent ECMQV Private Key", 0x12),
		TransparentECMQVPublicKey("Transparent ECMQV Public Key", 0x13);

		private String printName;
		private long value;

		private KeyFormatType(String printName, long value) {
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
