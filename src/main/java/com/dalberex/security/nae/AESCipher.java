/*
 * Binds the shared block cipher code to AES with a 16-byte block. Each nested class fixes one mode
 * and padding, and DalberexProvider maps the matching Cipher names to these classes.
 */
package com.dalberex.security.nae;

/**
 * AES cipher (16-byte block). The provider registers the nested classes, one per transformation.
 */
public class AESCipher extends NAEBlockCipher {

	AESCipher(CipherAlgorithm algName) {
		// The block size of 16 bytes goes to NAEBlockCipher for every mode below.
		super(algName, 16);
	}

	public static final class CBC_PKCS5Padding extends AESCipher {
		public CBC_PKCS5Padding() {
			super(new CipherAlgorithm("AES/CBC/PKCS5Padding"));
		}
	}

	public static final class CBC_NoPadding extends AESCipher {
		public CBC_NoPadding() {
			super(new CipherAlgorithm("AES/CBC/NoPadding"));
		}
	}

	public static final class ECB_PKCS5Padding extends AESCipher {
		public ECB_PKCS5Padding() {
			super(new CipherAlgorithm("AES/ECB/PKCS5Padding"));
		}
	}

	public static final class ECB_NoPadding extends AESCipher {
		public ECB_NoPadding() {
			super(new CipherAlgorithm("AES/ECB/NoPadding"));
		}
	}
}
