/*
 * Builds ChainedOperations on the session inherited from StandInSession, seals each chain and
 * hands it as the key to an AES/CBC Cipher from DalberexProvider. doFinal then returns the chain's
 * result. Expected values come from the JDK, using AES and HMAC key material exported from the
 * generated keys and the RSA public key from RemoteCipherTest.exported. Verify steps answer with
 * one byte: 1 when the MAC or signature matches and 0 when it does not.
 */
package com.dalberex.security.nae;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalberex.testsupport.StandInSession;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** ChainedOperations as the key of a Cipher: the server runs the operations in order. */
class ChainedOperationsTest extends StandInSession
{
	static final String P = "DalberexProvider";
	/**
	 * Generated once in start and shared by every test. Their material is exported for the
	 * JDK-side checks.
	 */
	static NAESecretKey aes;
	static NAESecretKey hmac;
	static KeyPair rsa;
	static PublicKey rsaPublic;

	@BeforeAll
	static void start() throws Exception
	{
		KeyGenerator kg = KeyGenerator.getInstance("AES", P);
		kg.init(new NAEParameterSpec("chain-aes", true, true, session));
		aes = (NAESecretKey) kg.generateKey();
		kg = KeyGenerator.getInstance("HmacSHA256", P);
		kg.init(new NAEParameterSpec("chain-hmac", true, true, session));
		hmac = (NAESecretKey) kg.generateKey();
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", P);
		kpg.initialize(new NAEParameterSpec("chain-rsa", true, true, 2048, session));
		rsa = kpg.generateKeyPair();
		// A JDK public key for the pair, used to verify signatures and decrypt RSA output locally.
		rsaPublic = RemoteCipherTest.exported(rsa).getPublic();
	}

	static byte[] run(ChainedOperations chain, byte[] data) throws Exception
	{
		// The chain is sealed before it is passed to init as the key.
		chain.seal();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", P);
		cipher.init(Cipher.ENCRYPT_MODE, chain);
		return cipher.doFinal(data);
	}

	@Test
	void encryptSendMacAndMacVerify() throws Exception
	{
		// The same IV is used for the JDK encryption and for the chain's encrypt and decrypt
		// steps, so both produce the same bytes.
		byte[] iv = new byte[16];
		byte[] plain = "chained plaintext".getBytes();
		Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
		jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aes.export(), "AES"), new IvParameterSpec(iv));
		byte[] encrypted = jdk.doFinal(plain);
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(hmac.export(), "HmacSHA256"));
		byte[] expectedMac = mac.doFinal(encrypted);

		ChainedOperations chain = new ChainedOperations(session);
		chain.addEncrypt(aes, "AES/CBC/PKCS5Padding", iv);
		chain.addSend();
		chain.addMAC(hmac, "HmacSHA256");
		// With addSend between them, the result is the ciphertext followed by an HMAC computed
		// over that ciphertext.
		assertArrayEquals(RemoteVersionedKeyTest.concat(encrypted, expectedMac), run(chain, plain));

		chain = new ChainedOperations(session);
		chain.addMACV(hmac, "HmacSHA256Verify", expectedMac);
		// The expected MAC was computed over the ciphertext, so verifying it against encrypted
		// returns {1}.
		assertArrayEquals(new byte[] { 1 }, run(chain, encrypted));
		chain = new ChainedOperations(session);
		chain.addMACV(hmac, "HmacSHA256", expectedMac);
		// The same MAC checked against plain does not match, so the result is {0}.
		assertArrayEquals(new byte[] { 0 }, run(chain, plain));

		chain = new ChainedOperations(session);
		chain.addDecrypt(aes, "AES/CBC/PKCS5Padding", iv);
		assertArrayEquals(plain, run(chain, encrypted));
	}

	@Test
	void signAndSignVerify() throws Exception
	{
		byte[] data = "signed data".getBytes();
		ChainedOperations chain = new ChainedOperations(session);
		chain.addSign((NAEPrivateKey) rsa.getPrivate(), "SHA256withRSA");
		// The server signs and the JDK verifies the signature with the exported public key.
		byte[] signature = run(chain, data);
		Signature jdk = Signature.getInstance("SHA256withRSA");
		jdk.initVerify(rsaPublic);
		jdk.update(data);
		assertTrue(jdk.verify(signature));

		chain = new ChainedOperations(session);
		chain.addSignV((NAEPublicKey) rsa.getPublic(), "SHA256withRSA", signature);
		// Verifying the server's own signature over the same data gives {1}.
		assertArrayEquals(new byte[] { 1 }, run(chain, data));
	}

	@Test
	void reversedRsaEncryptSendDecrypt() throws Exception
	{
		byte[] plain = "reversed rsa".getBytes();
		ChainedOperations chain = new ChainedOperations(session);
		chain.addEncrypt((NAEKey) rsa.getPrivate(), "RSA", null); // private key: RSA-REVERSE
		chain.addSend();
		chain.addDecrypt((NAEKey) rsa.getPublic(), "RSA", null);
		byte[] out = run(chain, plain);
		// With a 2048-bit key, the first 256 bytes are the private-key RSA block the send step
		// passed on. The rest is that block decrypted with the public key, so it should equal
		// plain.
		byte[] encrypted = Arrays.copyOf(out, 256);
		Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		jdk.init(Cipher.DECRYPT_MODE, (Key) rsaPublic);
		assertArrayEquals(plain, jdk.doFinal(encrypted));
		assertArrayEquals(plain, Arrays.copyOfRange(out, 256, out.length));
	}
}
