/*
 * Binds the shared block cipher code to DESede with an 8-byte block. Each nested class fixes one
 * mode and padding, and DalberexProvider maps the matching Cipher names to these classes.
 */
package com.dalberex.security.nae;

/**
 * DESede cipher (8-byte block). The provider registers the nested classes, one per transformation.
 */
public class DESedeCipher extends NAEBlockCipher {

	DESedeCipher(CipherAlgorithm algName) {
		// The block size of 8 bytes goes to NAEBlockCipher for every DESede mode below.
		super(algName, 8);
	}

	public static final class CBC_PKCS5Padding extends DESedeCipher {
		public CBC_PKCS5Padding() {
			super(new CipherAlgorithm("DESede/CBC/PKCS5Padding"));
		}
	}

	public static final class CBC_NoPadding extends DESedeCipher {
		public CBC_NoPadding() {
			super(new CipherAlgorithm("DESede/CBC/NoPadding"));
		}
	}

	public static final class ECB_PKCS5Padding extends DESedeCipher {
		public ECB_PKCS5Padding() {
			super(new CipherAlgorithm("DESede/ECB/PKCS5Padding"));
		}
	}

	public static final class ECB_NoPadding extends DESedeCipher {
		public ECB_NoPadding() {
			super(new CipherAlgorithm("DESede/ECB/NoPadding"));
		}
	}
}
