package com.dalberex.security.nae;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalberex.internal.config.Config;
import com.dalberex.stub.StandInKeyServer;
import com.dalberex.testsupport.StandIn;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicInteger;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Persistent key cache: cached keys are written encrypted under the session's passphrase, and
 * with the server stopped and memory emptied (as in a new process) a session with that
 * passphrase (here from an NAEKeyCachePassphrase callback) decrypts from the cache file and
 * prints the keys it holds.
 */
class PersistentKeyCacheTest
{
	static final byte[] iv = new byte[16];
	static final byte[] plain = "decrypted while the server is down".getBytes();
	static StandInKeyServer server;
	static Path dir;

	@BeforeAll
	static void start() throws Exception
	{
		dir = Files.createTempDirectory("keycache");
		server = StandIn.startXml(false, "Symmetric_Key_Cache_Enabled=tcp_ok", "Persistent_Cache_Enabled=yes",
				"Persistent_Cache_Directory=" + dir + File.separator);
	}

	static NAESession session(String passphrase)
	{
		return NAESession.getSession("alice", "alice-pw".toCharArray(), passphrase.toCharArray());
	}

	static byte[] crypt(int mode, NAESession session, byte[] data) throws Exception
	{
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding", "DalberexProvider");
		c.init(mode, NAEKey.getSecretKey("offline", session), new IvParameterSpec(iv));
		return c.doFinal(data);
	}

	static byte[] mac(NAESession session) throws Exception
	{
		Mac m = Mac.getInstance("HmacSHA256", "DalberexProvider");
		m.init(NAEKey.getSecretKey("offline-mac", session));
		return m.doFinal(plain);
	}

	static boolean contains(byte[] data, byte[] part)
	{
		return new String(data, StandardCharsets.ISO_8859_1).contains(new String(part, StandardCharsets.ISO_8859_1));
	}

	@Test
	void serverDownDecryptsFromTheCacheFileWithItsPassphraseOnly() throws Exception
	{
		NAESession online = session("cache passphrase");
		KeyGenerator kg = KeyGenerator.getInstance("AES", "DalberexProvider");
		kg.init(new NAEParameterSpec("offline", true, true, online));
		byte[] material = ((NAEKey) kg.generateKey()).export();
		KeyGenerator hg = KeyGenerator.getInstance("HmacSHA256", "DalberexProvider");
		hg.init(new NAEParameterSpec("offline-mac", true, true, online));
		hg.generateKey();
		byte[] mac = mac(online);
		byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, online, plain); // caches the key and writes the file

		Path file = dir.resolve("keycache_alice");
		for (int i = 0; i < 100 && (!Files.exists(file) || Files.size(file) == 0); i++)
			Thread.sleep(50);
		Thread.sleep(200);
		byte[] content = Files.readAllBytes(file);
		assertFalse(contains(content, material));
		assertFalse(contains(content, HexFormat.of().formatHex(material).getBytes()));
		assertFalse(contains(content, "offline".getBytes()));

		server.stop();
		online.closeSession();
		LocalKey.getKeyCache().clear();

		NAESession wrong = session("wrong passphrase");
		assertThrows(NAEException.class, () -> crypt(Cipher.DECRYPT_MODE, wrong, encrypted));
		AtomicInteger asked = new AtomicInteger();
		NAESession offline = NAESession.getSession("alice", "alice-pw".toCharArray(), s -> {
			asked.incrementAndGet();
			return "cache passphrase".toCharArray();
		});
		assertArrayEquals(plain, crypt(Cipher.DECRYPT_MODE, offline, encrypted));
		assertArrayEquals(mac, mac(offline));
		assertEquals(1, asked.get()); // the cache file is read once, then keys come from memory
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			offline.printPersistentCache();
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Key name : offline#"), printed.toString());
		assertFalse(printed.toString().contains(HexFormat.of().formatHex(material)));
		offline.forceCleanUpPCache();
		assertTrue(LocalKey.getKeyCache().isEmpty());

		// entries older than Persistent_Cache_Expiry_Keys seconds are not used
		Config.s_persistCacheExpiryKeys = 1;
		Thread.sleep(1100);
		assertThrows(NAEException.class, () -> crypt(Cipher.DECRYPT_MODE, offline, encrypted));
	}
}
