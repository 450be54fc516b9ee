package com.dalberex.security.nae;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalberex.internal.xml.InvalidServerResponseException;
import com.dalberex.testsupport.StandInSession;
import java.security.KeyPairGenerator;
import java.util.HexFormat;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Mac on the server (key caching off) gives what the JDK gives. */
class RemoteMacTest extends StandInSession
{
	static final String P = "DalberexProvider";
	static NAESecretKey key;
	static byte[] material;

	@BeforeAll
	static void start() throws Exception
	{
		KeyGenerator kg = KeyGenerator.getInstance("HmacSHA256", P);
		kg.init(new NAEParameterSpec("hmac-key", true, true, session));
		key = (NAESecretKey) kg.generateKey();
		material = key.export();
	}

	static byte[] local(String algorithm, byte[] data) throws Exception
	{
		Mac mac = Mac.getInstance(algorithm);
		mac.init(new SecretKeySpec(material, algorithm));
		return mac.doFinal(data);
	}

	@Test
	void macAndVerifyMatchTheJdk() throws Exception
	{
		String algorithm = "HmacSHA256";
		byte[] data = RemoteCipherTest.random(5000);
		Mac remote = Mac.getInstance(algorithm, P);
		remote.init(key);
		remote.update(data, 0, 1000);
		remote.update(data, 1000, 3000);
		byte[] mac = remote.doFinal(java.util.Arrays.copyOfRange(data, 4000, 5000));
		assertArrayEquals(local(algorithm, data), mac);
		// the instance is ready for the next MAC
		assertArrayEquals(local(algorithm, data), remote.doFinal(data));

		Mac verify = Mac.getInstance(algorithm + "Verify", P);
		verify.init(key, new MACValue(mac));
		assertArrayEquals(new byte[] { 1 }, verify.doFinal(data));
		mac[0] ^= 1;
		verify.init(key, new MACValue(mac));
		assertArrayEquals(new byte[] { 0 }, verify.doFinal(data));
	}

	@Test
	void serverDefinedMacs() throws Exception
	{
		byte[] data = RemoteCipherTest.random(300);
		Mac kHash = Mac.getInstance("DalberexKHash", P);
		kHash.init(key);
		assertEquals(HexFormat.of().formatHex(local("HmacSHA1", data)), new String(kHash.doFinal(data), "US-ASCII"));
		// DalberexHMac takes the digest from the key's algorithm
		Mac hMac = Mac.getInstance("DalberexHMac", P);
		hMac.init(key);
		assertArrayEquals(local("HmacSHA256", data), hMac.doFinal(data));
		Mac hMacVerify = Mac.getInstance("DalberexHMacVerify", P);
		hMacVerify.init(key, new MACValue(local("HmacSHA256", data)));
		assertArrayEquals(new byte[] { 1 }, hMacVerify.doFinal(data));
	}

	@Test
	void naeMacWithMessageAndBulk() throws Exception
	{
		NAEMac mac = NAEMac.getNAEMacInstance("HmacSHA256", P);
		mac.setMessage("audit: mac of record 7");
		mac.init(key);
		byte[] data = RemoteCipherTest.random(64);
		assertArrayEquals(local("HmacSHA256", data), mac.doFinal(data));
		assertTrue(server.events().contains("audit: mac of record 7"));

		byte[][] items = new byte[200][];
		for (int i = 0; i < items.length; i++)
			items[i] = RemoteCipherTest.random(i % 257);
		byte[][] macs = mac.hmacSHA256.doFinalBulk(items);
		for (int i = 0; i < items.length; i++)
			assertArrayEquals(local("HmacSHA256", items[i]), macs[i]);
	}

	@Test
	void refusedMacsGiveTheirConnectionBackAndKeepTheServerError() throws Exception
	{
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", P);
		g.initialize(new NAEParameterSpec("mac-rsa", true, true, 1024, session));
		NAEKey rsa = (NAEKey) g.generateKeyPair().getPrivate();
		// the pool holds two: a refused bulk MAC that kept its connection fails the ones after it
		for (int i = 0; i < 3; i++)
		{
			NAEMac mac = NAEMac.getNAEMacInstance("HmacSHA256", P);
			mac.init(rsa);
			assertThrows(InvalidServerResponseException.class, () -> mac.hmacSHA256.doFinalBulk(new byte[][] {new byte[10]}));
		}
		byte[] data = RemoteCipherTest.random(64);
		Mac mac = Mac.getInstance("HmacSHA256", P);
		mac.init(rsa);
		NAEException refused = assertThrows(NAEException.class, () -> mac.doFinal(data));
		assertTrue(refused.getFatalError(), "the server's fatal error stays fatal");
		assertEquals(1, refused.getErrorCode());
		mac.init(key);
		assertArrayEquals(local("HmacSHA256", data), mac.doFinal(data));
	}
}
