package com.dalberex.internal.fips;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalberex.security.nae.NAEKey;
import com.dalberex.security.nae.NAEParameterSpec;
import com.dalberex.security.nae.NAESession;
import com.dalberex.stub.StandInKeyServer;
import com.dalberex.testsupport.StandIn;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * FIPS mode: with key caching on, AES and HMAC run locally through the native fips library
 * (java.library.path must hold libfips).
 */
class FipsModeTest {
	private static StandInKeyServer server;
	private static NAESession session;

	@BeforeAll
	static void start() throws Exception {
		server = StandIn.startXml(false, "FIPS_Mode=yes", "Symmetric_Key_Cache_Enabled=tcp_ok");
		session = NAESession.getSession("alice", "alice-pw");
	}

	@AfterAll
	static void stop() {
		session.closeSession();
		server.stop();
	}

	/**
	 * Imports the raw bytes under the given name with a size of raw.length * 8 bits, so 32 bytes
	 * give 256. It then looks the key up by name, so the Key returned is the provider's handle and
	 * not the raw bytes.
	 */
	private static Key importKey(String name, String algorithm, byte[] raw) {
		NAEKey.importKey(raw, algorithm, new NAEParameterSpec(name, true, true, raw.length * 8, session));
		return NAEKey.getSecretKey(name, session);
	}

	@Test
	void localCryptoMatchesJdk() throws Exception {
		byte[] msg = "forty-two bytes of plain text for FIPS AES".getBytes(StandardCharsets.UTF_8);
		// Key bytes run 1, 8, 15, and so on (7 * i + 1, wrapping as a byte). The IV stays all
		// zero, since only equality with the JDK is checked.
		byte[] raw = new byte[32];
		byte[] iv = new byte[16];
		for (int i = 0; i < raw.length; i++)
			raw[i] = (byte) (7 * i + 1);
		IvParameterSpec ivSpec = new IvParameterSpec(iv);

		Key key = importKey("fips-aes", "AES", raw);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "DalberexProvider");
		cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
		byte[] ciphertext = cipher.doFinal(msg);
		Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
		jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(raw, "AES"), ivSpec);
		// The 42-byte message pads to 48 bytes of ciphertext. Byte-for-byte equality with SunJCE
		// shows the local path uses the same key, IV and padding.
		assertArrayEquals(jdk.doFinal(msg), ciphertext);
		cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
		assertArrayEquals(msg, cipher.doFinal(ciphertext));
		// decrypt in 100-byte updates into buffers sized by getOutputSize: the native side also
		// gives back the block it held
		byte[] longMsg = new byte[1234];
		cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
		// 1234 zero bytes encrypt to 1248, so the loop below does twelve 100-byte updates and a
		// last one of 48.
		byte[] longCiphertext = cipher.doFinal(longMsg);
		cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
		ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
		for (int i = 0; i < longCiphertext.length; i += 100) {
			int len = Math.min(100, longCiphertext.length - i);
			byte[] out = new byte[cipher.getOutputSize(len)];
			decrypted.write(out, 0, cipher.update(longCiphertext, i, len, out, 0));
		}
		// After the last update, the block still held back comes out here, and getOutputSize(0)
		// sizes the buffer for it.
		byte[] out = new byte[cipher.getOutputSize(0)];
		decrypted.write(out, 0, cipher.doFinal(out, 0));
		assertArrayEquals(longMsg, decrypted.toByteArray());

		Key hmacKey = importKey("fips-hmac", "HmacSHA256", raw);
		Mac mac = Mac.getInstance("HmacSHA256", "DalberexProvider");
		mac.init(hmacKey);
		Mac jdkMac = Mac.getInstance("HmacSHA256", "SunJCE");
		jdkMac.init(new SecretKeySpec(raw, "HmacSHA256"));
		assertArrayEquals(jdkMac.doFinal(msg), mac.doFinal(msg));

		// the data went through the native library, which the session initialised
		assertTrue(session.isFipsInit());
	}

	@Test
	void badKeyLengthOrAlgorithmIsFipsException() throws FipsException {
		// The singleton is initialised before encrypt_init. The messages are compared exactly, so
		// rewording them in FipsUtility fails this test.
		FipsUtility fu = FipsUtility.getInstance();
		fu.initFips();
		// A 15-byte key fits no AES key length.
		FipsException e = assertThrows(FipsException.class,
				() -> fu.encrypt_init(new byte[15], "AES/CBC/PKCS5Padding", new byte[16]));
		assertEquals("Invalid key size.", e.getMessage());
		// DES is refused as an algorithm, whatever key and IV come with it.
		e = assertThrows(FipsException.class,
				() -> fu.encrypt_init(new byte[16], "DES/CBC/PKCS5Padding", new byte[8]));
		assertEquals("Algorithm is not supported in FIPS mode.", e.getMessage());
	}
}
