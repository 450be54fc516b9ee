package com.dalberex.security.nae;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dalberex.testsupport.StandInSession;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Objects;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.junit.jupiter.api.Test;

/** Cipher on the server (key caching off) gives what the JDK gives with the exported key. */
class RemoteCipherTest extends StandInSession
{
	static final String P = "DalberexProvider";
	static final SecureRandom random = new SecureRandom();
	static int keys;

	static NAESecretKey generate(String algorithm) throws Exception
	{
		KeyGenerator kg = KeyGenerator.getInstance(algorithm, P);
		kg.init(new NAEParameterSpec(algorithm + "-key-" + ++keys, true, true, session));
		return (NAESecretKey) kg.generateKey();
	}

	static byte[] random(int n)
	{
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	static byte[] orEmpty(byte[] b)
	{
		return Objects.requireNonNullElse(b, new byte[0]);
	}

	@Test
	void streamingAndOneShotMatchTheJdk() throws Exception
	{
		NAESecretKey key = generate("AES");
		IvParameterSpec iv = new IvParameterSpec(random(16));
		byte[] plain = random(20000);
		Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
		jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.export(), "AES"), iv);

		// update in pieces (4096-byte chunks on the wire, output read as it comes), then doFinal
		Cipher remote = Cipher.getInstance("AES/CBC/PKCS5Padding", P);
		remote.init(Cipher.ENCRYPT_MODE, key, iv);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(orEmpty(remote.update(plain, 0, 9000)));
		out.writeBytes(orEmpty(remote.update(plain, 9000, 9000)));
		out.writeBytes(remote.doFinal(plain, 18000, 2000));
		assertArrayEquals(jdk.doFinal(plain), out.toByteArray());

		// one-shot, the other way round
		byte[] small = Arrays.copyOf(plain, 48);
		byte[] encrypted = jdk.doFinal(small);
		remote.init(Cipher.DECRYPT_MODE, key, iv);
		assertArrayEquals(small, remote.doFinal(encrypted));
	}

	@Test
	void ivWithDbColumnIdAndBatchReuseOfAnEqualCipher() throws Exception
	{
		NAESecretKey key = generate("AES");
		byte[] iv = random(16);
		Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
		jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.export(), "AES"), new IvParameterSpec(iv));
		NAEIvAndDbColumnIdParameterSpec spec = new NAEIvAndDbColumnIdParameterSpec(new IvParameterSpec(iv), "customers.card");
		// equal ciphers one after the other reuse the open batch on the persistent connection
		for (int i = 0; i < 2; i++)
		{
			Cipher remote = Cipher.getInstance("AES/CBC/PKCS5Padding", P);
			remote.init(Cipher.ENCRYPT_MODE, key, spec);
			for (byte[] plain : new byte[][] { random(100 + i), random(5000) })
				assertArrayEquals(jdk.doFinal(plain), remote.doFinal(plain));
		}
	}

	@Test
	void doFinalBulk() throws Exception
	{
		NAESecretKey key = generate("AES");
		IvParameterSpec iv = new IvParameterSpec(random(16));
		Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
		jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.export(), "AES"), iv);
		byte[][] plain = new byte[300][];
		for (int i = 0; i < plain.length; i++)
			plain[i] = random(i % 256);
		AESCipher.CBC_PKCS5Padding bulk = new AESCipher.CBC_PKCS5Padding();
		bulk.engineInit(Cipher.ENCRYPT_MODE, key, iv, null);
		byte[][] encrypted = bulk.doFinalBulk(plain);
		for (int i = 0; i < plain.length; i++)
			assertArrayEquals(jdk.doFinal(plain[i]), encrypted[i]);
		bulk.engineInit(Cipher.DECRYPT_MODE, key, iv, null);
		assertArrayEquals(plain, bulk.doFinalBulk(encrypted));
	}

	@Test
	void paddingAndBlockSizeErrors() throws Exception
	{
		NAESecretKey key = generate("AES");
		Cipher jdk = Cipher.getInstance("AES/ECB/NoPadding");
		jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.export(), "AES"));
		byte[] zeroPad = jdk.doFinal(new byte[16]); // decrypts to a last byte of 0: bad PKCS#5 padding
		Cipher remote = Cipher.getInstance("AES/ECB/PKCS5Padding", P);
		remote.init(Cipher.DECRYPT_MODE, key);
		assertThrows(BadPaddingException.class, () -> remote.doFinal(zeroPad));
		remote.init(Cipher.DECRYPT_MODE, key);
		assertThrows(IllegalBlockSizeException.class, () -> remote.doFinal(new byte[17]));
	}

	@Test
	void rsaPkcs1BothWays() throws Exception
	{
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", P);
		kpg.initialize(new NAEParameterSpec("rsa-key", true, true, 2048, session));
		KeyPair pair = kpg.generateKeyPair();
		byte[] plain = random(100);

		KeyPair local = exported(pair);
		Cipher remote = Cipher.getInstance("RSA/ECB/PKCS1Padding", P);
		remote.init(Cipher.ENCRYPT_MODE, pair.getPublic());
		Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		jdk.init(Cipher.DECRYPT_MODE, local.getPrivate());
		assertArrayEquals(plain, jdk.doFinal(remote.doFinal(plain)));

		jdk.init(Cipher.ENCRYPT_MODE, local.getPublic());
		remote.init(Cipher.DECRYPT_MODE, pair.getPrivate());
		assertArrayEquals(plain, remote.doFinal(jdk.doFinal(plain)));
	}

	/** The key pair as the JDK's, from the PEM exports of its two halves. */
	static KeyPair exported(KeyPair pair) throws Exception
	{
		JcaPEMKeyConverter jca = new JcaPEMKeyConverter();
		return new KeyPair(jca.getPublicKey((SubjectPublicKeyInfo) pem(pair.getPublic())),
				jca.getKeyPair((PEMKeyPair) pem(pair.getPrivate())).getPrivate());
	}

	private static Object pem(Key key) throws Exception
	{
		try (PEMParser parser = new PEMParser(new StringReader(new String(((NAEKey) key).export(), "ISO-8859-1"))))
		{
			return parser.readObject();
		}
	}
}
