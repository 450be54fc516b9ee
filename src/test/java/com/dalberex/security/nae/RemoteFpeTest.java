package com.dalberex.security.nae;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalberex.testsupport.StandInSession;
import java.security.MessageDigest;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import org.bouncycastle.crypto.fpe.FPEFF1Engine;
import org.bouncycastle.crypto.params.FPEParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.jupiter.api.Test;

/** FPE/AES/CARD10 on the server: digits in, digits out, FF1 as the stand-in defines it. */
class RemoteFpeTest extends StandInSession
{
	static final String P = "DalberexProvider";

	@Test
	void card10WithTweakAndIv() throws Exception
	{
		KeyGenerator kg = KeyGenerator.getInstance("AES", P);
		kg.init(new NAEParameterSpec("fpe-key", true, true, session));
		NAESecretKey key = (NAESecretKey) kg.generateKey();
		String card = "4111111111111111";
		Cipher fpe = Cipher.getInstance("FPE/AES/CARD10", P);
		NAEIvAndTweakDataParameter tweak = new NAEIvAndTweakDataParameter("0123456789abcdef", "None");
		fpe.init(Cipher.ENCRYPT_MODE, key, tweak);
		byte[] encrypted = fpe.doFinal(card.getBytes());
		// digits out: the same as BouncyCastle's FF1 with the exported key and the tweak bytes
		assertArrayEquals(ff1(key.export(), HexFormat.of().parseHex("0123456789abcdef"), card), encrypted);
		fpe.init(Cipher.DECRYPT_MODE, key, tweak);
		assertEquals(card, new String(fpe.doFinal(encrypted)));

		// a 56-digit IV and a SHA256 tweak, for an input of 60 digits
		byte[] iv = new byte[56];
		for (int i = 0; i < iv.length; i++)
			iv[i] = (byte) (i % 10);
		NAEIvAndTweakDataParameter withIv = new NAEIvAndTweakDataParameter(new IvParameterSpec(iv), "tweak text", "SHA256");
		String longer = "123456789012345678901234567890123456789012345678901234567890";
		fpe.init(Cipher.ENCRYPT_MODE, key, withIv);
		byte[] longEncrypted = fpe.doFinal(longer.getBytes());
		byte[] sha256 = MessageDigest.getInstance("SHA-256").digest("tweak text".getBytes());
		assertArrayEquals(ff1(key.export(), RemoteVersionedKeyTest.concat(sha256, iv), longer), longEncrypted);
		// under 56 digits the IV is not used, whatever the cipher did before
		assertArrayEquals(ff1(key.export(), sha256, card), fpe.doFinal(card.getBytes()));
		fpe.init(Cipher.DECRYPT_MODE, key, withIv);
		assertEquals(longer, new String(fpe.doFinal(longEncrypted)));
	}

	/** FF1 over radix 10 as the stand-in defines FPE/AES/CARD10: ASCII digits in and out. */
	static byte[] ff1(byte[] key, byte[] tweak, String digits)
	{
		byte[] values = new byte[digits.length()];
		for (int i = 0; i < values.length; i++)
			values[i] = (byte) (digits.charAt(i) - '0');
		FPEFF1Engine engine = new FPEFF1Engine();
		engine.init(true, new FPEParameters(new KeyParameter(key), 10, tweak));
		byte[] out = new byte[values.length];
		engine.processBlock(values, 0, values.length, out, 0);
		for (int i = 0; i < out.length; i++)
			out[i] += '0';
		return out;
	}
}
