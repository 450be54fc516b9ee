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
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Key generation through the provider's KeyGenerator and KeyPairGenerator. */
class NAEKeyGenerationTest extends StandInSession
{
	@ParameterizedTest
	// one cipher key, one HMAC key: every generator runs the same NAEKeyGenerator path
	@CsvSource({"DESede,192,24", "HmacSHA512,512,64"})
	void generatesEachSecretKeyType(String algorithm, int bits, int bytes) throws Exception
	{
		KeyGenerator g = KeyGenerator.getInstance(algorithm, "DalberexProvider");
		g.init(new NAEParameterSpec("gen-" + algorithm, true, false, bits, session));
		SecretKey key = g.generateKey();

		NAEKey handle = NAEKey.getSecretKey("gen-" + algorithm, session);
		assertEquals(algorithm, handle.getAlgorithm());
		assertEquals(bits, handle.getKeySize());
		assertTrue(handle.isExportable());
		assertFalse(handle.isDeletable());
		assertEquals(bytes, ((NAEKey) key).export().length);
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
