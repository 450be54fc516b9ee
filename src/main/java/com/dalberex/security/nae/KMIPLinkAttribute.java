/*
 * Lists the KMIP link types with their print names and numeric values.
 */
package com.dalberex.security.nae;

/**
 * KMIP link types: how the object a Link attribute points at relates to the object holding it.
 */
public class KMIPLinkAttribute {

	public enum LinkTypes {
		/**
		 * Values are consecutive from 0x101, so each one is 0x101 plus the ordinal;
		 * ReplacedObject, with ordinal 6, is 0x107.
		 */
		Certificate("Certificate Link", 0x101),
		PublicKey("Public Key Link", 0x102),
		PrivateKey("Private Key Link", 0x103),
		DerivationBaseObject("Derivation Base Object Link", 0x104),
		DerivedKey("Derived Key Link", 0x105),
		ReplacementObject("Replacement Object Link", 0x106),
		ReplacedObject("Replaced Object Link", 0x107);

		private String printName;
		private long value;

		private LinkTypes(String printName, long value) {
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
