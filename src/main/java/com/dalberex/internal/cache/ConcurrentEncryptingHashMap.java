/*
 * Keeps the values of a concurrent map encrypted in memory. put turns any value into Gson JSON,
 * seals it with AES-GCM under one 256-bit key made when the class loads, and stores the IV
 * followed by the ciphertext and tag. get(key, type) opens those bytes and rebuilds an object,
 * picking the concrete key class from the map key's name. Every instance shares the static key and
 * random generator, so bytes sealed by one map open in another in the same process, but never
 * after a restart.
 */
package com.dalberex.internal.cache;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalberex.security.nae.DalberexProvider;
import com.dalberex.security.nae.NAEExtension;
import com.dalberex.security.nae.NAEKey;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * A concurrent map whose values are held encrypted: put stores a value as its JSON form,
 * encrypted with AES-GCM under a key made for this process; get(key, type) decrypts and parses
 * it. The plain get(Object) returns the encrypted bytes.
 *
 * @param <K> key type
 * @param <V> type of the values put
 */
public class ConcurrentEncryptingHashMap<K, V> extends ConcurrentHashMap<K, Object> {

	private static final long serialVersionUID = 1L;
	private static final int IV_LENGTH = 12;
	private static final SecretKey memoryKey;
	private static final SecureRandom random = new SecureRandom();

	static {
		try {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(256);
			memoryKey = generator.generateKey();
		} catch (GeneralSecurityException e) {
			// If key generation fails, the class cannot be initialized, and every later use of it
			// throws NoClassDefFoundError.
			throw new ExceptionInInitializerError(e);
		}
	}

	public ConcurrentEncryptingHashMap() {
	}

	/**
	 * Stores the value encrypted. Also called by Gson when it reads a map, with the value as a
	 * parsed JSON tree.
	 */
	@Override
	public Object put(K key, Object value) {
		byte[] json = DalberexProvider.toByteArray(new Gson().toJson(value));
		try {
			// A fresh random 12-byte IV is drawn for every put, because GCM must not reuse an IV
			// under the same key.
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, memoryKey, new GCMParameterSpec(128, iv));
			// The layout is IV, then ciphertext, then the 16-byte tag. For example, 20 bytes of
			// JSON give 12 + 20 + 16 = 48 bytes. copyOf puts the IV first and leaves the room that
			// doFinal fills from offset 12.
			byte[] sealed = Arrays.copyOf(iv, IV_LENGTH + cipher.getOutputSize(json.length));
			cipher.doFinal(json, 0, json.length, sealed, IV_LENGTH);
			return super.put(key, sealed);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		} finally {
			// The plain JSON is wiped whether encryption succeeded or threw.
			Arrays.fill(json, (byte) 0);
		}
	}

	/**
	 * Decrypts and parses the value of a key; null if there is none. The instance type of a
	 * cached key follows the map key's suffix: "_public", "_private", else a secret key.
	 */
	public <T> T get(K key, Class<T> type) {
		byte[] sealed = (byte[]) super.get(key);
		if (sealed == null) {
			return null;
		}
		byte[] json = null;
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// The IV is read back from the first 12 bytes. doFinal also checks the tag, so any
			// changed byte makes it throw, and that failure reaches the caller as
			// IllegalStateException.
			cipher.init(Cipher.DECRYPT_MODE, memoryKey, new GCMParameterSpec(128, sealed, 0, IV_LENGTH));
			json = cipher.doFinal(sealed, IV_LENGTH, sealed.length - IV_LENGTH);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		NAEInstanceCreator keyCreator = new NAEInstanceCreator();
		String name = key.toString();
		// For example, "k1_public" selects NAEPublicKey, "k1_private" selects NAEPrivateKey, and
		// any other name, such as "k1_publicx", selects NAESecretKey.
		keyCreator.setInstanceType(name.endsWith("_public") ? "NAEPublicKey"
				: name.endsWith("_private") ? "NAEPrivateKey" : "NAESecretKey");
		Gson gson = new GsonBuilder().registerTypeAdapter(NAEKey.class, keyCreator)
				.registerTypeAdapter(NAEExtension.class, new NAEExtensionInstanceCreator()).create();
		try {
			// json is never null here: doFinal either returned it or the catch threw.
			return gson.fromJson(DalberexProvider.toString(json), type);
		} finally {
			Arrays.fill(json, (byte) 0);
		}
	}
}
