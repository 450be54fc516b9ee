/*
 * Binds the shared block cipher code to DES with an 8-byte block. Each nested class fixes one mode
 * and padding, and DalberexProvider maps the matching Cipher names to these classes.
 */
package com.dalberex.security.nae;

/**
 * DES cipher (8-byte block). The provider registers the nested classes, one per transformation.
 */
public class DESCipher extends NAEBlockCipher {

	DESCipher(CipherAlgorithm algName) {
		// The block size of 8 bytes goes to NAEBlockCipher for every mode below.
		super(algName, 8);
	}

	public static final class CBC_PKCS5Padding extends DESCipher {
		public CBC_PKCS5Padding() {
			super(new CipherAlgorithm("DES/CBC/PKCS5Padding"));
		}
	}

	public static final class CBC_NoPadding extends DESCipher {
		public CBC_NoPadding() {
			super(new CipherAlgorithm("DES/CBC/NoPadding"));
		}
	}

	public static final class ECB_PKCS5Padding extends DESCipher {
		public ECB_PKCS5Padding() {
			super(new CipherAlgorithm("DES/ECB/PKCS5Padding"));
		}
	}

	public static final class ECB_NoPadding extends DESCipher {
		public ECB_NoPadding() {
			super(new CipherAlgorithm("DES/ECB/NoPadding"));
		}
	}
}
