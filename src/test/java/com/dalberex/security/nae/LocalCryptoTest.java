/*
 * Starts an XML key server with symmetric and asymmetric key caching set to tcp_ok, opens one
 * session, and checks that local Cipher and Mac results match the server's. Caching is switched
 * off by changing Config.s_keyCacheEnabled, and server-side export counts show when key material
 * was fetched. Other tests change cache expiry, the non-exportable policy and usage limits through
 * static Config fields. Those fields are process-wide, so every change is undone in a finally
 * block.
 */
package com.dalberex.security.nae;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dalberex.internal.config.Config;
import com.dalberex.stub.StandInKeyServer;
import com.dalberex.testsupport.StandIn;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Key caching on: Cipher and Mac run locally with key material exported once, and agree with
 * the server path (caching switched off).
 */
class LocalCryptoTest
{
	static final String P = "DalberexProvider";
	static final byte[] iv = new byte[16];
	static final byte[] plain = "local and server crypto agree".getBytes();
	static StandInKeyServer server;
	static NAESession session;

	@BeforeAll
	static void start() throws Exception
	{
		server = StandIn.startXml(false, "Symmetric_Key_Cache_Enabled=tcp_ok", "Asymmetric_Key_Cache_Enabled=tcp_ok");
		session = NAESession.getSession("alice", "alice-pw");
	}

	@AfterAll
	static void stop()
	{
		session.closeSession();
		server.stop();
	}

	static NAEKey generate(String algorithm, String name, boolean exportable, boolean versioned) throws Exception
	{
		KeyGenerator kg = KeyGenerator.getInstance(algorithm, P);
		kg.init(new NAEParameterSpec(name, exportable, true, versioned, -1, null, session));
		// The generated key is discarded and fetched again by name, the same way the crypto
		// helpers get it.
		kg.generateKey();
		return NAEKey.getSecretKey(name, session);
	}

	/** update, then doFinal from an offset */
	static byte[] crypt(int mode, String keyName, byte[] data) throws Exception
	{
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding", P);
		c.init(mode, NAEKey.getSecretKey(keyName, session), new IvParameterSpec(iv));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The input is split at offset 5. With the 29-byte plaintext, update sees fewer bytes than
		// one 16-byte block, and Cipher.update may then return null, hence the check.
		byte[] head = c.update(data, 0, 5);
		if (head != null)
			out.writeBytes(head);
		out.writeBytes(c.doFinal(data, 5, data.length - 5));
		return out.toByteArray();
	}

	static byte[] mac(String keyName, byte[] data) throws Exception
	{
		Mac m = Mac.getInstance("HmacSHA256", P);
		m.init(NAEKey.getSecretKey(keyName, session));
		return m.doFinal(data);
	}

	/** Exports of the key the server counted. */
	static int exports(NAEKey key)
	{
		// Refreshed first so getNumExport reflects the server's current count.
		key.refreshKeyUsageInfo();
		return key.getNumExport();
	}

	static void caching(boolean on)
	{
		// A static setting read by every session in the process, so each test that turns it off
		// has to turn it back on.
		Config.s_keyCacheEnabled = on ? Config.KEY_CACHE_ENABLED_TCP_OK : Config.KEY_CACHE_DISABLED;
	}

	@Test
	void versionedCipherAndMacInteroperateWithTheServer() throws Exception
	{
		NAEKey aes = generate("AES", "local-aes", true, true);
		NAEKey hmac = generate("HmacSHA256", "local-hmac", true, true);
		byte[] local = crypt(Cipher.ENCRYPT_MODE, "local-aes", plain);
		assertArrayEquals(plain, crypt(Cipher.DECRYPT_MODE, "local-aes", local));
		byte[] localMac = mac("local-hmac", plain);
		// Encrypt, decrypt and MAC all ran locally, yet each key was exported once, so the cached
		// material was reused.
		assertEquals(1, exports(aes));
		assertEquals(1, exports(hmac));

		caching(false);
		try
		{
			// CBC with a fixed IV is deterministic, so the server's ciphertext and MAC must equal
			// the local ones byte for byte.
			assertArrayEquals(local, crypt(Cipher.ENCRYPT_MODE, "local-aes", plain));
			assertArrayEquals(plain, crypt(Cipher.DECRYPT_MODE, "local-aes", local));
			assertArrayEquals(localMac, mac("local-hmac", plain));
		}
		finally
		{
			caching(true);
		}
		assertEquals(0x10, local[0]); // version header
		// The server-side runs added no exports; the count is still the one from the first local
		// use.
		assertEquals(1, exports(aes));
	}

	@Test
	void rsaPairWorksLocally() throws Exception
	{
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", P);
		// A 1024-bit pair encrypts with the public key and decrypts with the private key through
		// the provider's RSA cipher.
		kpg.initialize(new NAEParameterSpec("local-rsa", true, true, 1024, session));
		KeyPair pair = kpg.generateKeyPair();
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", P);
		c.init(Cipher.ENCRYPT_MODE, pair.getPublic());
		byte[] encrypted = c.doFinal(plain);
		c.init(Cipher.DECRYPT_MODE, pair.getPrivate());
		assertArrayEquals(plain, c.doFinal(encrypted));
	}

	@Test
	void cachedKeyIsExportedAgainAfterExpiry() throws Exception
	{
		NAEKey key = generate("AES", "expiring", true, false);
		// a wide expiry while the key is used twice, then one that the cached entry has passed
		Config.s_keyCacheExpiry = 60;
		try
		{
			crypt(Cipher.ENCRYPT_MODE, "expiring", plain);
			crypt(Cipher.ENCRYPT_MODE, "expiring", plain);
			assertEquals(1, exports(key));
			Thread.sleep(1100);
			// After sleeping 1100 ms, an expiry of 1 puts the cached entry past its limit, so the
			// next encrypt exports again and the count goes from 1 to 2.
			Config.s_keyCacheExpiry = 1;
			crypt(Cipher.ENCRYPT_MODE, "expiring", plain);
			assertEquals(2, exports(key));
		}
		finally
		{
			// Put back to 0 so that later tests do not run with this test's expiry.
			Config.s_keyCacheExpiry = 0;
		}
	}

	@Test
	void decryptInUpdatesWorksAgainOnTheSameCipher() throws Exception
	{
		generate("AES", "rounds", true, false);
		byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, "rounds", plain);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding", P);
		c.init(Cipher.DECRYPT_MODE, NAEKey.getSecretKey("rounds", session), new IvParameterSpec(iv));
		// Two decrypt rounds on one Cipher without a new init: doFinal returns the cipher to its
		// initialized state, so the second round starts fresh.
		for (int round = 0; round < 2; round++)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.writeBytes(c.update(encrypted));
			out.writeBytes(c.doFinal());
			assertArrayEquals(plain, out.toByteArray());
		}
	}

	@Test
	void nonExportableKeyFollowsThePolicy() throws Exception
	{
		generate("AES", "server-only", false, false);
		// Saved here and put back in finally, because the field is shared by the whole process.
		String policy = Config.Key_non_exportable_policy;
		try
		{
			// "yes": the server does the crypto
			Config.Key_non_exportable_policy = "yes";
			byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, "server-only", plain);
			assertArrayEquals(plain, crypt(Cipher.DECRYPT_MODE, "server-only", encrypted));
			// otherwise local crypto has no key
			Config.Key_non_exportable_policy = "no";
			// Under policy "no", a key that cannot be exported leaves local crypto with no key
			// material, and IllegalStateException is thrown.
			assertThrows(IllegalStateException.class, () -> crypt(Cipher.ENCRYPT_MODE, "server-only", plain));
		}
		finally
		{
			Config.Key_non_exportable_policy = policy;
		}
	}

	@Test
	void usageLimitStopsLocalUsePastItsCount() throws Exception
	{
		generate("AES", "limited", true, false);
		// Two encryptions are allowed, and the third throws with the exact message checked below.
		server.setUsageLimit("limited", "ENCRYPT", 2);
		byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, "limited", plain);
		crypt(Cipher.ENCRYPT_MODE, "limited", plain);
		NAEException e = assertThrows(NAEException.class, () -> crypt(Cipher.ENCRYPT_MODE, "limited", plain));
		assertEquals("Usage limit of PolicyEncrypt reached for key limited", e.getMessage());
		// decryption has no limit
		assertArrayEquals(plain, crypt(Cipher.DECRYPT_MODE, "limited", encrypted));

		NAEKey exported = generate("AES", "export-limited", true, false);
		server.setUsageLimit("export-limited", "EXPORT", 2);
		exported.export();
		exported.export();
		// The export limit works the same way: two exports succeed and the third throws
		// NAEException.
		assertThrows(NAEException.class, exported::export);
	}
}
