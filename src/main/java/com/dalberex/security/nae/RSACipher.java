/*
 * RSA cipher with no IV and a fixed ECB mode. When a key is set, the output size comes from the
 * key size. The nested class fixes the full transformation name.
 */
package com.dalberex.security.nae;

import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * RSA cipher with PKCS#1 v1.5 padding: encrypt with an NAEPublicKey, decrypt with an
 * NAEPrivateKey, and wrap (done by the server) with an NAEParameterSpec. No IV.
 */
public class RSACipher extends AbstractNAECipher {

	private static final Logger rsaLogger = LogManager.getLogger(RSACipher.class);

	RSACipher(CipherAlgorithm algName) {
		super(algName);
	}

	@Override
	void initCipherState(int opmode, Key key, AlgorithmParameterSpec params)
			throws InvalidAlgorithmParameterException {
		// Parameters are allowed only in wrap mode and only as an NAEParameterSpec; an
		// IvParameterSpec in encrypt mode, for example, is refused.
		if (params != null && !(opmode == Cipher.WRAP_MODE && params instanceof NAEParameterSpec)) {
			rsaLogger.error("RSA takes no parameters");
			throw new InvalidAlgorithmParameterException("RSA takes no parameters");
		}
		// Both IV forms are cleared, so nothing from an earlier init is sent.
		setIv(null);
		setHexIv(null);
	}

	@Override
	void resetCipher() {
	}

	/**
	 * Data too long for the key is the server's to report (IllegalBlockSizeException), as the JDK
	 * reports it.
	 */
	@Override
	boolean isOpmodeSupported(int inputLen) {
		return true;
	}

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		// Only "ECB", in any case, is accepted; any other mode name is refused.
		if (!"ECB".equalsIgnoreCase(mode)) {
			rsaLogger.error("No such algorithm mode: {}", mode);
			throw new NoSuchAlgorithmException("No such algorithm mode: " + mode);
		}
	}

	@Override
	protected int engineGetBlockSize() {
		// Zero, because RSA here has no block size.
		return 0;
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		if (_key == null) {
			// chained operations: their output is sized by the caller
			return (int) projectSentBytes(inputLen);
		}
		// One modulus length in bytes, so a 2048-bit key gives 256, plus the header for a
		// versioned key.
		int size = getKeySize() / 8;
		if (_key.isVersioned()) {
			size += VERSIONED_HEADER_SIZE;
		}
		return size;
	}

	public static final class ECB_PKCS1Padding extends RSACipher {
		public ECB_PKCS1Padding() {
			super(new CipherAlgorithm("RSA/ECB/PKCS1Padding"));
		}
	}
}
