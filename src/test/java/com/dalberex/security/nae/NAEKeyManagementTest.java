package com.dalberex.security.nae;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalberex.testsupport.StandInSession;
import java.io.StringReader;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.junit.jupiter.api.Test;

/** Key handles and key management through NAEKey against the stand-in. */
class NAEKeyManagementTest extends StandInSession
{
	private static void generate(String algorithm, NAEParameterSpec spec) throws Exception
	{
		KeyGenerator g = KeyGenerator.getInstance(algorithm, "DalberexProvider");
		g.init(spec);
		g.generateKey();
	}

	static PrivateKey privateKey(byte[] pem) throws Exception
	{
		return new JcaPEMKeyConverter().getKeyPair((PEMKeyPair) new PEMParser(new StringReader(new String(pem))).readObject())
				.getPrivate();
	}

	@Test
	void infoVersionsAndExport() throws Exception
	{
		generate("AES", new NAEParameterSpec("versions", true, true, true, 256, null, session));
		NAEKey key = NAEKey.getSecretKey("versions", session);
		assertEquals(2, key.generateVersion());
		key.modifyVersion(1, "Retired");

		NAEKey fresh = NAEKey.getSecretKey("versions", session);
		assertEquals(2, fresh.getKeyVersion());
		assertEquals(2, fresh.getAllKeyVersions());
		assertEquals(1, fresh.getActiveKeyVersions());
		assertEquals(1, fresh.getRetiredKeyVersions());
		assertEquals(16, HexFormat.of().parseHex(fresh.getDefaultIV()).length);
		assertNotNull(fresh.getFingerprint());

		KeyExportData[] all = fresh.export(true);
		assertEquals(2, all.length);
		assertEquals(1, all[0].getKeyVersion());
		assertArrayEquals(HexFormat.of().parseHex(all[0].getKeyData()), NAEKey.getSecretKey("versions#1", session).export());
	}

	@Test
	void customAttributesQueryUsageCloneAndDelete() throws Exception
	{
		generate("AES", new NAEParameterSpec("managed", true, true, 128, new CustomAttributes("owner", "qa"), session));
		NAEKey key = NAEKey.getSecretKey("managed", session);
		key.modifyCustomAttributes(false, new String[] {"owner"}, new CustomAttributes("team", "blue"));
		CustomAttributes attrs = NAEKey.getSecretKey("managed", session).getCustomAttributes();
		assertEquals("blue", attrs.getAttribute("team"));
		assertNull(attrs.getAttribute("owner"));

		assertTrue(Arrays.stream(NAEKey.getKeys(session)).anyMatch(k -> k.getName().equals("managed")));

		byte[] material = key.export();
		key.refreshKeyUsageInfo();
		assertEquals(1, key.getNumExport());

		key.cloneKey("managed-copy");
		assertArrayEquals(material, NAEKey.getSecretKey("managed-copy", session).export());

		key.delete();
		assertFalse(NAEKey.getSecretKey("managed", session).isValid());
	}

	@Test
	void importedKeysExportTheSameBytes() throws Exception
	{
		byte[] raw = new byte[16];
		new SecureRandom().nextBytes(raw);
		NAEKey.importKey(raw, "AES", new NAEParameterSpec("imported-aes", true, true, session));
		assertArrayEquals(raw, NAEKey.getSecretKey("imported-aes", session).export());

		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		KeyPair local = g.generateKeyPair();
		String pem = "-----BEGIN PRIVATE KEY-----\n"
				+ java.util.Base64.getMimeEncoder().encodeToString(local.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n";
		NAEKey.importKey(pem.getBytes(), "RSA", new NAEParameterSpec("imported-rsa", true, true, session));
		assertArrayEquals(local.getPrivate().getEncoded(),
				privateKey(NAEKey.getPrivateKey("imported-rsa", session).export()).getEncoded());
	}

	@Test
	void wrapWithRsaPublicKeyUnwrapsLocally() throws Exception
	{
		KeyPairGenerator pairs = KeyPairGenerator.getInstance("RSA", "DalberexProvider");
		pairs.initialize(new NAEParameterSpec("wrapper", true, true, 1024, session));
		pairs.generateKeyPair();
		generate("AES", new NAEParameterSpec("wrapped", true, true, 128, session));

		Cipher c = Cipher.getInstance("RSA", "DalberexProvider");
		// refused wraps with the private key give their connections back
		c.init(Cipher.WRAP_MODE, NAEKey.getPrivateKey("wrapper", session), new NAEParameterSpec("wrapper", true, true, session));
		for (int i = 0; i < 2; i++)
			assertThrows(NAEException.class, () -> c.wrap(NAEKey.getSecretKey("wrapped", session)));
		c.init(Cipher.WRAP_MODE, NAEKey.getPublicKey("wrapper", session), new NAEParameterSpec("wrapper", true, true, session));
		c.wrap(NAEKey.getSecretKey("wrapped", session)); // the pool holds two: a kept connection fails the next
		byte[] wrapped = c.wrap(NAEKey.getSecretKey("wrapped", session));

		Cipher local = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		local.init(Cipher.UNWRAP_MODE, privateKey(NAEKey.getPrivateKey("wrapper", session).export()));
		assertArrayEquals(NAEKey.getSecretKey("wrapped", session).export(),
				local.unwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded());
	}

	@Test
	void errorsShowTheServersMessage() throws Exception
	{
		assertFalse(NAEKey.getSecretKey("no-such-key", session).isValid());
		NAEException unknown = assertThrows(NAEException.class, () -> NAEKey.getSecretKey("no-such-key", session).export(false));
		assertTrue(String.valueOf(unknown.getMessage()).contains("does not exist"), unknown.getMessage());

		generate("AES", new NAEParameterSpec("kept", true, false, 128, session));
		NAEException notDeletable = assertThrows(NAEException.class, () -> NAEKey.getSecretKey("kept", session).delete());
		assertTrue(String.valueOf(notDeletable.getMessage()).contains("not deletable"), notDeletable.getMessage());

		IllegalArgumentException empty = assertThrows(IllegalArgumentException.class,
				() -> new NAEParameterSpec("", true, true, session));
		assertEquals("Empty key name", empty.getMessage());
	}
}
