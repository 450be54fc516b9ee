/*
 * Registers the provider's service classes with the JCE by class name, so Cipher.getInstance and
 * similar calls load the listed classes by name. It also supplies byte, string and hex helpers. It
 * holds one lazily opened default session in a static field, shared by every caller in the
 * process.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.XMLException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Provider;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The JCE provider "DalberexProvider": key generators, the RSA key-pair generator, ciphers, MACs
 * and random generators whose work is done by the key server (or locally with cached keys).
 */
@SuppressWarnings("serial")
public final class DalberexProvider extends Provider {

	private static final Logger logger = LogManager.getLogger(DalberexProvider.class);

	/**
	 * Class names are built as PKG plus a simple name, so a moved or renamed class fails only when
	 * the JCE tries to load it.
	 */
	private static final String PKG = "com.dalberex.security.nae.";

	/**
	 * The shared session used wherever no session is given.
	 */
	private static NAESessionInterface defaultSession = null;

	public DalberexProvider() {
		super("DalberexProvider", "1.0", "DalberexProvider: JCE provider for the key server");

		put("KeyGenerator.AES", PKG + "AESKeyGenerator");
		put("KeyGenerator.DES", PKG + "DESKeyGenerator");
		put("KeyGenerator.DESede", PKG + "DESedeKeyGenerator");
		put("KeyGenerator.HmacSHA1", PKG + "HMACKeyGenerator");
		put("KeyGenerator.HmacSHA256", PKG + "HMAC256KeyGenerator");
		put("KeyGenerator.HmacSHA384", PKG + "HMAC384KeyGenerator");
		put("KeyGenerator.HmacSHA512", PKG + "HMAC512KeyGenerator");

		put("KeyPairGenerator.RSA", PKG + "RSAKeyPairGenerator");

		String[] macs = { "HmacMD2", "HmacMD5", "HmacSHA1", "HmacSHA256", "HmacSHA384", "HmacSHA512" };
		for (String mac : macs) {
			// Each MAC gets two entries: HmacSHA256 maps to NAEHMac$HmacSHA256 and
			// HmacSHA256Verify maps to NAEHMac$HmacSHA256Verify. The $ form names a nested class.
			put("Mac." + mac, PKG + "NAEHMac$" + mac);
			put("Mac." + mac + "Verify", PKG + "NAEHMac$" + mac + "Verify");
		}
		put("Mac.DalberexKHash", PKG + "NAEHMac$DalberexKHash");
		put("Mac.DalberexHMac", PKG + "NAEHMac$DalberexHMac");
		put("Mac.DalberexHMacVerify", PKG + "NAEHMac$DalberexHMacVerify");

		put("SecureRandom.SHA1PRNG", PKG + "NAESecureRandom$SHA1PRNG");
		put("SecureRandom.DalberexRandom", PKG + "NAESecureRandom");

		put("Cipher.FPE/AES/CARD10", PKG + "NAEFPECipher$AESCard10");
		String[] modes = { "CBC_PKCS5Padding", "CBC_NoPadding", "ECB_PKCS5Padding", "ECB_NoPadding" };
		String[] algs = { "AES", "DES", "DESede" };
		// These loops add twelve entries. Underscores in the mode become slashes, so AES with
		// CBC_PKCS5Padding gives Cipher.AES/CBC/PKCS5Padding, mapped to
		// AESCipher$CBC_PKCS5Padding.
		for (String alg : algs)
			for (String mode : modes)
				put("Cipher." + alg + "/" + mode.replace('_', '/'), PKG + alg + "Cipher$" + mode);
		put("Cipher.RSA/ECB/PKCS1Padding", PKG + "RSACipher$ECB_PKCS1Padding");
		// Lets Cipher.getInstance("RSA") resolve to the full RSA/ECB/PKCS1Padding transformation.
		put("Alg.Alias.Cipher.RSA", "RSA/ECB/PKCS1Padding");
	}

	/**
	 * UTF-8 bytes of a string.
	 */
	public static byte[] toByteArray(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The string of UTF-8 bytes; the inverse of toByteArray.
	 */
	public static String toString(byte[] b) {
		return new String(b, StandardCharsets.UTF_8);
	}

	/**
	 * Two upper-case hex characters per byte.
	 */
	public static String byteArray2Hex(byte[] b) {
		// Passing false asks Commons Codec for upper-case digits, so the bytes {10, -1} give
		// "0AFF".
		return Hex.encodeHexString(b, false);
	}

	/**
	 * Bytes of a hex string in either case; null for null.
	 */
	public static byte[] hex2ByteArray(String hex) {
		if (hex == null)
			return null;
		try {
			// An odd length or a non-hex character raises DecoderException, which is rethrown
			// unchecked as IllegalArgumentException.
			return Hex.decodeHex(hex);
		} catch (DecoderException e) {
			throw new IllegalArgumentException("Bad hex string: " + e.getMessage());
		}
	}

	/**
	 * The shared session without credentials, opened from the configuration on first use and
	 * opened again once closed.
	 */
	public static synchronized NAESessionInterface getDefaultSession() throws IOException, XMLException {
		// The method is synchronized, so two threads cannot both see null and open two sessions. A
		// closed session is replaced rather than returned.
		if (defaultSession == null || defaultSession.isClosed()) {
			logger.debug("Opening the default session");
			defaultSession = new NAESession();
		}
		return defaultSession;
	}

	/**
	 * The session for keys and operations that carry none: the default session.
	 */
	public static NAESessionInterface getGlobalSession() throws IOException, XMLException {
		// Returns the same object as getDefaultSession, with the same reopening.
		return getDefaultSession();
	}
}
