/*
 * Runs one round trip against the key server. It registers the provider, opens a session, has the
 * server generate a named AES key, then encrypts and decrypts a fixed text under CBC and prints
 * both before deleting the key. The finally block closes the session whether or not these steps
 * succeed.
 */
package com.dalberex.example;

import com.dalberex.security.nae.DalberexProvider;
import com.dalberex.security.nae.NAEKey;
import com.dalberex.security.nae.NAEParameterSpec;
import com.dalberex.security.nae.NAESession;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.Security;
import java.util.HexFormat;
import java.util.UUID;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * The library's short example: opens a session, has the key server generate an AES key, encrypts
 * and decrypts a text with it, and prints both. The server comes from the settings file (the
 * shipped one points at 127.0.0.1:9000; the system property com.dalberex.config names another).
 * Arguments: [user] [password], by default the stand-in's alice / alice-pw.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		Security.addProvider(new DalberexProvider());
		String user = args.length > 0 ? args[0] : "alice";
		String password = args.length > 1 ? args[1] : "alice-pw";
		NAESession session = NAESession.getSession(user, password);
		try
		{
			KeyGenerator generator = KeyGenerator.getInstance("AES", "DalberexProvider");
			// The random UUID gives each run a new key name.
			generator.init(new NAEParameterSpec("example-" + UUID.randomUUID(), true, true, 256, session));
			SecretKey key = generator.generateKey();

			// 16 bytes is one AES block, the only non-empty IV length the CBC cipher accepts.
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "DalberexProvider");
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal("Hello from the key server".getBytes(StandardCharsets.UTF_8));
			// Decrypting needs the same IV as encrypting, so the cipher is initialised again with
			// it.
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
			String decrypted = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);

			// The 25-byte text pads to 32 bytes, which print as 64 hex digits.
			System.out.println("Encrypted: " + HexFormat.of().formatHex(encrypted));
			System.out.println("Decrypted: " + decrypted);
			((NAEKey) key).delete();
		}
		finally
		{
			session.closeSession();
		}
	}
}
