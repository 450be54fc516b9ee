/*
 * Lists the flags of the usage mask. Each flag is a single distinct bit, so a mask can combine any
 * of them.
 */
package com.dalberex.internal.kmip.api;

/**
 * The bits of the Cryptographic Usage Mask attribute, an Integer that callers build by OR-ing
 * these values.
 */
public class CryptographicUsageMask {

	public enum UsageMask {
		/**
		 * For example, Encrypt | Decrypt gives 0x4 | 0x8 = 0xC, and Sign | Verify gives 0x3.
		 */
		Sign(0x00000001),
		Verify(0x00000002),
		Encrypt(0x00000004),
		Decrypt(0x00000008),
		WrapKey(0x00000010),
		UnwrapKey(0x00000020),
		Export(0x00000040),
		MACGenerate(0x00000080),
		MACVerify(0x00000100),
		DeriveKey(0x00000200),
		ContentCommitment(0x00000400),
		KeyAgreement(0x00000800),
		CertificateSign(0x00001000),
		CRLSign(0x00002000),
		GenerateCryptogram(0x00004000),
		ValidateCryptogram(0x00008000),
		TranslateEncrypt(0x00010000),
		TranslateDecrypt(0x00020000),
		TranslateWrap(0x00040000),
		TranslateUnwrap(0x00080000);

		private long value;

		private UsageMask(long value) {
			this.value = value;
		}

		public long getValue() {
			return value;
		}
	}
}
