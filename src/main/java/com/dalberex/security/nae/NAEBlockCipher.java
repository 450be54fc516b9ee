/*
 * Shared base for block ciphers whose transformation is fixed, with the mode read once from the
 * algorithm name. At init it checks any IV against that mode and the block size, stores it through
 * setIv and clears any hex IV from before. The output size is estimated from the local cipher once
 * it is set up, and otherwise from the bytes projected as sent minus those already received.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.config.Config;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Common part of the AES, DES and DESede ciphers: one transformation "ALG/MODE/PADDING" with a
 * fixed block size. CBC takes an IV of one block, or none for the server or key default IV;
 * ECB takes no IV.
 */
abstract class NAEBlockCipher extends AbstractNAECipher {

	private static final Logger blockLogger = LogManager.getLogger(NAEBlockCipher.class);

	private final int blockSize;
	private final String mode;

	NAEBlockCipher(CipherAlgorithm algName, int blockSize) {
		super(algName);
		this.blockSize = blockSize;
		// The middle part of the name is the mode, so "AES/CBC/PKCS5Padding" gives "CBC".
		this.mode = algName.getAlgorithmName().split("/")[1];
	}

	@Override
	void initCipherState(int opmode, Key key, AlgorithmParameterSpec params)
			throws InvalidAlgorithmParameterException {
		byte[] iv = null;
		if (params != null) {
			if (!(params instanceof IvParameterSpec)) {
				blockLogger.error("IvParameterSpec expected");
				throw new InvalidAlgorithmParameterException("IvParameterSpec expected");
			}
			iv = ((IvParameterSpec) params).getIV();
			// An empty IV means the server or key default IV.
			if (iv.length == 0) {
				iv = null;
			} else if (mode.equals("ECB")) {
				blockLogger.error("ECB mode takes no IV");
				throw new InvalidAlgorithmParameterException("ECB mode takes no IV");
			} else if (iv.length != blockSize) {
				blockLogger.error("IV must be {} bytes", blockSize);
				throw new InvalidAlgorithmParameterException("IV must be " + blockSize + " bytes");
			}
		}
		setIv(iv);
		// Clears any hex IV left from an earlier init, so only the IV just set is used.
		setHexIv(null);
	}

	@Override
	void resetCipher() {
	}

	/**
	 * Block and padding errors are the server's to report (IllegalBlockSizeException,
	 * BadPaddingException), as the JDK reports them.
	 */
	@Override
	boolean isOpmodeSupported(int inputLen) {
		return true;
	}

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		// The transformation fixes the mode and it cannot be changed: only the same name in any
		// case passes, so "cbc" is accepted for a CBC cipher and "ECB" is refused.
		if (!this.mode.equalsIgnoreCase(mode)) {
			blockLogger.error("No such algorithm mode: {}", mode);
			throw new NoSuchAlgorithmException("No such algorithm mode: " + mode);
		}
	}

	@Override
	protected int engineGetBlockSize() {
		return blockSize;
	}

	/**
	 * An upper bound on the bytes still to come: the local cipher's own count once it is set up
	 * (in FIPS mode one block more, which the native side may hold back unseen by it), else the
	 * input not yet answered by the server plus one block of padding; a versioned key adds its
	 * header.
	 */
	@Override
	protected int engineGetOutputSize(int inputLen) {
		long size;
		if (localCipher != null && localInit) {
			size = localCipher.getOutputSize(inputLen) + (Config.s_fipsMode ? blockSize : 0);
		} else {
			// For example, 20 bytes projected as sent, none received yet and a 16-byte block give
			// 36.
			size = projectSentBytes(inputLen) - getReceivedBytes() + blockSize;
		}
		if (_key != null && _key.isVersioned()) {
			size += VERSIONED_HEADER_SIZE;
		}
		// The sum is kept as a long and narrowed to int only here.
		return (int) size;
	}
}
