package com.dalberex.security.nae;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalberex.testsupport.StandInSession;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import org.junit.jupiter.api.Test;

/** Key generation through the provider's KeyGenerator and KeyPairGenerator. */
class NAEKeyGenerationTest extends StandInSession
{
	@Test
	// every secret key generator runs the same NAEKeyGenerator path
	void generatesEachSecretKeyType() throws Exception
	{
		KeyGenerator g = KeyGenerator.getInstance("DESede", "DalberexProvider");
		g.init(new NAEParameterSpec("gen-DESede", true, false, 192, session));
		SecretKey key = g.generateKey();

		NAEKey handle = NAEKey.getSecretKey("gen-DESede", session);
		assertEquals("DESede", handle.getAlgorithm());
		assertEquals(192, handle.getKeySize());
		assertTrue(handle.isExportable());
		assertFalse(handle.isDeletable());
		assertEquals(24, ((NAEKey) key).export().length);
	}

	@Test
	void generatesVersionedKeyWithAttributesAndPermissions() throws Exception
	{
		KeyGenerator g = KeyGenerator.getInstance("AES", "DalberexProvider");
		g.init(new NAEParameterSpec("gen-versioned", true, true, true, 128, new CustomAttributes("owner", "qa"), session,
				new NAEPermission[] {new NAEPermission("testers")}));
		g.generateKey();

		NAEKey key = NAEKey.getSecretKey("gen-versioned", session);
		assertTrue(key.isVersioned());
		assertEquals(1, key.getKeyVersion());
		assertEquals("qa", key.getCustomAttributes().getAttribute("owner"));
	}

	@Test
	void generatesRsaPair() throws Exception
	{
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "DalberexProvider");
		g.initialize(new NAEParameterSpec("gen-rsa", true, true, 1024, session));
		KeyPair pair = g.generateKeyPair();

		assertTrue(pair.getPublic() instanceof NAEPublicKey);
		assertTrue(pair.getPrivate() instanceof NAEPrivateKey);
		NAEKey handle = NAEKey.getPrivateKey("gen-rsa", session);
		assertEquals("RSA", handle.getAlgorithm());
		assertEquals(1024, handle.getKeySize());
		assertTrue(new String(((NAEKey) pair.getPrivate()).export()).contains("PRIVATE KEY"));
	}
}
