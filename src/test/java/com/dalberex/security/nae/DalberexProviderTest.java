/*
 * Checks that DalberexProvider, once added to the JCA, hands back an instance for each Cipher,
 * Mac, KeyGenerator, KeyPairGenerator and SecureRandom name listed. Each object must report the
 * provider's name. Only instantiation is checked; no keys are made and no data is processed.
 */
package com.dalberex.security.nae;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalberex.testsupport.StandIn;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The provider answers getInstance for every service it registers. */
class DalberexProviderTest
{
	private static final String P = "DalberexProvider";

	@BeforeAll
	static void register() throws Exception
	{
		// The configuration is written before the provider is built and added.
		StandIn.writeConfig();
		Security.addProvider(new DalberexProvider());
	}

	@Test
	void everyServiceIsInstantiated() throws Exception
	{
		// Three algorithms × four mode and padding pairs give twelve Cipher transformations.
		for (String alg : new String[] { "AES", "DES", "DESede" })
			for (String mode : new String[] { "CBC/PKCS5Padding", "CBC/NoPadding", "ECB/PKCS5Padding", "ECB/NoPadding" })
				assertEquals(P, Cipher.getInstance(alg + "/" + mode, P).getProvider().getName());
		for (String alg : new String[] { "RSA/ECB/PKCS1Padding", "RSA", "FPE/AES/CARD10" })
			assertEquals(P, Cipher.getInstance(alg, P).getProvider().getName());
		for (String alg : new String[] { "HmacMD2", "HmacMD5", "HmacSHA1", "HmacSHA256", "HmacSHA384", "HmacSHA512" })
		{
			assertEquals(P, Mac.getInstance(alg, P).getProvider().getName());
			// Each HMAC name also has a "Verify" form, so six names give twelve Mac services.
			assertEquals(P, Mac.getInstance(alg + "Verify", P).getProvider().getName());
		}
		for (String alg : new String[] { "DalberexKHash", "DalberexHMac", "DalberexHMacVerify" })
			assertEquals(P, Mac.getInstance(alg, P).getProvider().getName());
		for (String alg : new String[] { "AES", "DES", "DESede", "HmacSHA1", "HmacSHA256", "HmacSHA384", "HmacSHA512" })
			assertEquals(P, KeyGenerator.getInstance(alg, P).getProvider().getName());
		assertEquals(P, KeyPairGenerator.getInstance("RSA", P).getProvider().getName());
		assertEquals(P, SecureRandom.getInstance("SHA1PRNG", P).getProvider().getName());
		assertEquals(P, SecureRandom.getInstance("DalberexRandom", P).getProvider().getName());
	}
}
