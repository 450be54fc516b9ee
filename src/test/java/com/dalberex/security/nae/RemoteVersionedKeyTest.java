/*
 * Checks that cipher and MAC output from a versioned server key is a 3-byte version header
 * followed by exactly what the JDK computes with that version's exported material. versionedKey
 * creates a key, adds a second version and exports both. header builds the expected prefix and
 * concat joins the expected pieces. Each test runs the operation through the provider and compares
 * the result byte for byte with the local JDK result.
 */
package com.dalberex.security.nae;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalberex.testsupport.StandInSession;
import java.io.ByteArrayOutputStream;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

/** Versioned keys on the server: the 3-byte version header, name#version and name#all. */
class RemoteVersionedKeyTest extends StandInSession
{
	static final String P = "DalberexProvider";

	/** A versioned key with versions 1 and 2; element v of the result is version v's material. */
	static SecretKeySpec[] versionedKey(String algorithm, String name) throws Exception
	{
		KeyGenerator kg = KeyGenerator.getInstance(algorithm, P);
		kg.init(new NAEParameterSpec(name, true, true, true, -1, null, session));
		NAEKey key = (NAEKey) kg.generateKey();
		// The new version is expected to be 2, so the export below fills elements 1 and 2.
		assertEquals(2, key.generateVersion());
		// Sized 3 so that getKeyVersion indexes the array directly and element 0 stays null. A
		// version above 2 would throw ArrayIndexOutOfBoundsException in the loop.
		SecretKeySpec[] material = new SecretKeySpec[3];
		for (KeyExportData data : key.export(true))
			material[data.getKeyVersion()] = new SecretKeySpec(DalberexProvider.hex2ByteArray(data.getKeyData()), algorithm);
		return material;
	}

	static byte[] header(int version)
	{
		// The version fills the upper 12 bits of the last two bytes. For version 2, 2 << 4 is
		// 0x20, giving 0x10, 0x00, 0x20. For version 1 it gives 0x10, 0x00, 0x10.
		return new byte[] { 0x10, (byte) ((version << 4) >> 8), (byte) (version << 4) };
	}

	static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.writeBytes(p);
		return out.toByteArray();
	}

	@Test
	void cipherWritesAndReadsTheVersionHeader() throws Exception
	{
		SecretKeySpec[] versions = versionedKey("AES", "versioned-aes");
		// A fixed all-zero IV makes the CBC output deterministic, so provider and JDK results can
		// be compared exactly.
		IvParameterSpec iv = new IvParameterSpec(new byte[16]);
		byte[] plain = "versioned plaintext".getBytes();
		Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");

		// the current version (2) encrypts, with its header
		Cipher remote = Cipher.getInstance("AES/CBC/PKCS5Padding", P);
		remote.init(Cipher.ENCRYPT_MODE, NAEKey.getSecretKey("versioned-aes", session), iv);
		jdk.init(Cipher.ENCRYPT_MODE, versions[2], iv);
		assertArrayEquals(concat(header(2), jdk.doFinal(plain)), remote.doFinal(plain));

		// name#1 encrypts with version 1; decrypt takes the version from the header
		remote.init(Cipher.ENCRYPT_MODE, NAEKey.getSecretKey("versioned-aes#1", session), iv);
		byte[] byVersion1 = remote.doFinal(plain);
		jdk.init(Cipher.ENCRYPT_MODE, versions[1], iv);
		assertArrayEquals(concat(header(1), jdk.doFinal(plain)), byVersion1);
		remote.init(Cipher.DECRYPT_MODE, NAEKey.getSecretKey("versioned-aes", session), iv);
		// The key name carries no version here, yet decryption succeeds because the header of
		// byVersion1 selects version 1.
		assertArrayEquals(plain, remote.doFinal(byVersion1));

		// name#all: header and ciphertext under every active version, ascending
		remote.init(Cipher.ENCRYPT_MODE, NAEKey.getSecretKey("versioned-aes#all", session), iv);
		byte[] all = remote.doFinal(plain);
		// The JDK cipher was last set to version 1, so it is set back to version 2. second then
		// equals the version-2 ciphertext from the first check.
		jdk.init(Cipher.ENCRYPT_MODE, versions[2], iv);
		byte[] second = jdk.doFinal(plain);
		// byVersion1 already begins with header(1), so the expected bytes are header(1), v1
		// ciphertext, header(2), v2 ciphertext.
		assertArrayEquals(concat(byVersion1, header(2), second), all);
	}

	@Test
	void macCarriesTheVersionHeader() throws Exception
	{
		SecretKeySpec[] versions = versionedKey("HmacSHA256", "versioned-hmac");
		byte[] data = "versioned mac data".getBytes();
		Mac remote = Mac.getInstance("HmacSHA256", P);
		remote.init(NAEKey.getSecretKey("versioned-hmac", session));
		byte[] mac = remote.doFinal(data);
		Mac jdk = Mac.getInstance("HmacSHA256");
		jdk.init(versions[2]);
		assertArrayEquals(concat(header(2), jdk.doFinal(data)), mac);

		Mac verify = Mac.getInstance("HmacSHA256Verify", P);
		// The MAC value handed to verify still carries its version header.
		verify.init(NAEKey.getSecretKey("versioned-hmac", session), new MACValue(mac));
		assertArrayEquals(new byte[] { 1 }, verify.doFinal(data));
	}
}
