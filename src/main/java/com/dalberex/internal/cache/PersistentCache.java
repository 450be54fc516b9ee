/*
 * Saves and restores a user's key cache as an encrypted file. writeToDisk copies the cache entries
 * into a plain map, serializes it to JSON with Gson, encrypts it with a password-based DESede
 * cipher derived from the passphrase, and writes it to a per-user file. readFromDisk opens the
 * same file, derives the same key and reverses those steps. Both directions build the salt from
 * the passphrase itself, so one passphrase always produces the same key. Writers are serialized on
 * the class monitor and also hold a file lock while writing bytes.
 */
package com.dalberex.internal.cache;

import com.google.gson.Gson;
import com.dalberex.internal.config.Config;
import com.dalberex.internal.config.InvalidConfigValueException;
import com.dalberex.security.nae.DalberexProvider;
import com.dalberex.security.nae.NAEKey;
import com.dalberex.security.nae.NAESecretKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * PersistentCache is used to read and write to and from a disk cache for 
 * Persistent caching across application restarts.
 * 
 * 
 */

public class PersistentCache {

	/**
	 * Created once from the configured JCE provider. It stays null if the algorithm or provider is
	 * unavailable, because those failures are only logged.
	 */
	static Mac mac = null;
	static byte[] salt = null;
	NAESecretKey secretKey = null;
	private static final Logger logger = LogManager.getLogger( PersistentCache.class );

	static {
		try {
			mac = Mac.getInstance( "HmacSHA1", Config.s_JCEProvider );
		} catch (NoSuchAlgorithmException e) {
			logger.error(e.getMessage());
		} catch (NoSuchProviderException e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * Writes out a ConcurrentEncryptingHashMap to disk
	 * 
	 * @param data
	 * @param userName
	 * @param passphrase
	 * @throws Exception
	 */
	public static void writeToDisk ( ConcurrentEncryptingHashMap<String, NAECachedKey> data, 
			String userName, char[] passphrase ) throws Exception {
		// Locking on the class object makes concurrent writers in this JVM, including background
		// PersistentCacheThread writers, run one at a time. readFromDisk does not take this lock.
		synchronized (PersistentCache.class) {
			logger.debug("Writetodisk");
			FileOutputStream fos = null;
			File cacheFile = getCacheFile( userName );
			// FileOutputStream truncates the file on open, before writeCache runs. A write that
			// stops early, or has no entries, therefore leaves a zero-length file.
			fos = openOutputStream ( cacheFile, passphrase );
			try {
				writeCache ( fos, passphrase, data );
			} finally {
				fos.close();
			}
		}
	}

	/**
	 * Translate the given ConcurrentEncryptingHashMap object into
	 * a Map object, facilitating serialization
	 * 
	 * @param data
	 * @return
	 */
	private static Map<String, NAECachedKey> toSynchronizedMap( 
			ConcurrentEncryptingHashMap<String, NAECachedKey> data ) {
		// Returns null for null or empty input, which writeCache takes as nothing to write.
		if (((data == null) || (data.isEmpty()))) return null;
		Map<String, NAECachedKey> map =
				Collections.synchronizedMap(new HashMap<String, NAECachedKey>());
		Set<?> entries = data.keySet();
		Iterator<String> iter = (Iterator<String>) entries.iterator();

		while (iter.hasNext()) {
			String name = iter.next();
			// Each value is fetched through the two-argument get with NAECachedKey.class and
			// copied into a plain synchronized HashMap, which is what Gson serializes.
			NAECachedKey cachedKey = data.get( name, NAECachedKey.class );
			map.put (name, cachedKey);
		}
		return map;
	}


	/**
	 * Reads in a ConcurrentEncryptingHashMap from disk
	 * 
	 * @param userName
	 * @param passphrase
	 * @return
	 * @throws Exception
	 */
	public ConcurrentEncryptingHashMap<String, NAECachedKey> readFromDisk ( String userName, char[] passphrase ) throws Exception {
		FileInputStream fis = null;

		File cacheFile = getCacheFile( userName );
		// Throws InvalidConfigValueException when no passphrase is given, and
		// FileNotFoundException when the user has no cache file. Callers get an exception rather
		// than a null map.
		fis = openInputStream ( cacheFile, passphrase );
		logger.debug("FIS " + fis);
		if (fis != null)logger.debug("FD" + fis.getFD());
		ConcurrentEncryptingHashMap<String, NAECachedKey> cache = null;
		try {
			cache = readCache ( fis, passphrase );
		} finally {
			fis.close();
		}
		return cache;
	}


	/**
	 * Get the File object corresponding to the disk cache
	 * 
	 * @param userName
	 * @return
	 */
	private static File getCacheFile(String userName) {

		char[] u = null;
		String escapedUserName = "no#user";
		logger.debug("getCacheFile() : Username "+ userName);

		// Upper-case letters get a '#' prefix. For example, "Bob" becomes "#Bob" and the file is
		// "keycache_#Bob", while a null user maps to "keycache_no#user". The directory string is
		// concatenated directly, so it must end with its own separator.
		if (userName != null) {
			// username is case sensitive, and file system is not always
			// so prefixing capitals with # to simulate case-sensitive behavior
			// to avoid duplicate file names
			escapedUserName = "";
			u = userName.toCharArray();
			// make the name of the file
			for (char c : u) {
				if (Character.isUpperCase( c )) {
					escapedUserName += (Character.isUpperCase( c )? "#" : "") + c;
				}
				else {
					escapedUserName += String.valueOf( c );
				}
			}
		}

		logger.debug("FileName : "+ escapedUserName);
		File f = new File(Config.s_persistCacheDirectory + "keycache_" + escapedUserName); 
		logger.debug("getCacheFile"+ f);
		if (f != null)logger.debug("getCacheFile exists"+ f.exists());
		return f;
	}


	/**
	 * 
	 * @param file
	 * @param pswd
	 * @return
	 * @throws InvalidConfigValueException
	 * @throws FileNotFoundException
	 */
	private static FileOutputStream openOutputStream(File file, char [] pswd) throws InvalidConfigValueException, 
	FileNotFoundException {
		FileLock lock = null;

		// Rejects a null or empty passphrase before touching the file, so nothing is created or
		// truncated in that case.
		if (pswd == null || pswd.length == 0) {
			logger.error("Passphrase is not set for persistent cache.");
			throw new InvalidConfigValueException( "PersistentCache: persistent cache passphrase is not set.");
		}

		return new FileOutputStream(file);
	}

	/**
	 * 
	 * @param file
	 * @param pswd
	 * @return
	 * @throws InvalidConfigValueException
	 * @throws FileNotFoundException
	 */
	private static FileInputStream openInputStream(File file, char [] pswd) throws InvalidConfigValueException, 
	FileNotFoundException {
		FileLock lock = null;
		if (pswd == null || pswd.length == 0) {
			logger.error( "Passphrase is not set for persistent cache.");
			throw new InvalidConfigValueException( "PersistentCache: persistent cache passphrase is not set.");
		}

		return new FileInputStream(file);
	}

	/**
	 * 
	 * @param cache
	 * @param pswd
	 * @param data
	 * @throws Exception
	 */
	private static void writeCache(FileOutputStream cache, char[] pswd, 
			ConcurrentEncryptingHashMap<String, NAECachedKey> data) throws Exception {
		FileLock lock = null;
		byte[] saltData = {0,0,0,0,0,0,0,0};
		Map<String, NAECachedKey> map = null;

		try {
			// Salt example: passphrase "abc" gives the bytes 'a','b','c',0,0,0,0,0, each char cast
			// down to its low byte. The SHA digest of these eight bytes is cut to its first 8
			// bytes. Passphrases that agree in their first eight characters share a salt.
			int p_len = pswd.length;
			// make the salt data, pswd chars might exceed 8
			for (int i = 0; i < p_len && i < 8; i++) {
				saltData[i] = (byte)pswd[i];
			}

			MessageDigest md = MessageDigest.getInstance("SHA");
			byte[] digest = md.digest(saltData);
			byte[] salt = new byte[8];
			System.arraycopy(digest, 0, salt, 0, 8);

			int iterations = 1000;
				
			// 168 bits is the DESede key length. The salt, the 1000 iterations and the algorithm
			// must match readCache exactly, or the file cannot be decrypted.
			PBEKeySpec secretKeySpec = new PBEKeySpec(pswd, salt, iterations, 168);
			SecretKeyFactory secretKeyFact = SecretKeyFactory.getInstance("PBEWithSHA1AndDESede");
			SecretKey key = secretKeyFact.generateSecret(secretKeySpec);
			// Clears only the spec's copy of the passphrase; the caller's array is left unchanged.
			secretKeySpec.clearPassword();
			
			PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iterations);

			String json = null;

			Gson gson = new Gson();
			map = toSynchronizedMap( data );
			// With no entries the method returns without writing. writeToDisk has already opened
			// the file, so it stays empty.
			if (map != null && map.size() > 0) {
				json = gson.toJson(map);
			} else {
				logger.error("Can not serialize JSON, null data to write");
				return;
			}

			Cipher encryptCipher = Cipher.getInstance("PBEWithSHA1AndDESede/CBC/PKCS5Padding" );
			encryptCipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);

			byte[] encryptedData = encryptCipher.doFinal(DalberexProvider.toByteArray(json));

			FileChannel fc = cache.getChannel();
			// FileChannel.lock blocks until an exclusive lock on the whole file is available. It
			// is taken only around the actual write.
			lock = fc.lock();
			cache.write(encryptedData);

		} catch (Exception e) {
			System.err.println("Error writing out persistent cache.");
			e.printStackTrace();
			throw new Exception ("Error writing out  persistent cache. " + e.getMessage());
		} finally {
			if (lock != null) {
				lock.release();
			}
			// Zeroes the salt input, which holds the passphrase's first characters.
			if (saltData != null && saltData.length != 0) {
				for (int i = 0; i < saltData.length ; i++) {
					saltData[i] = 0;
				}
				saltData = null;
			}
			// Runs on both success and failure, so the temporary map is emptied either way.
			cleanupFromMemory(map);
		}
	}

	/**
	 * 
	 * @param cacheToDelete
	 */
	private static void cleanupFromMemory( Map<String,NAECachedKey> cacheToDelete ) {
		// Does nothing unless persistent caching is enabled in Config.
		if (!Config.s_persistCacheEnabled) {
			return;
		}
		String keyName = null;

		if (cacheToDelete != null) {
			Set<?> entries = cacheToDelete.keySet();
			if ((entries == null) || (entries.isEmpty())) return;
			Iterator<String> iter = (Iterator<String>) entries.iterator();

			while (iter.hasNext()) {
				logger.debug("iterating cleanupFromMemory");
				keyName = iter.next();
				NAECachedKey cachedKey = cacheToDelete.get(keyName);
				// Each key's data is replaced with a single zero byte, and the entry is removed
				// through the iterator, leaving the map empty.
				NAEKey key = cachedKey.getKey();
				if (key != null) {
					byte [] b = new byte[1];
					key.setKeyData(b);
				}
				logger.debug("Removing data from map: "+ keyName);
				iter.remove();
			}
		}
	}

	/**
	 * 
	 * @param cache
	 * @param pswd
	 * @return
	 * @throws Exception
	 */
	private ConcurrentEncryptingHashMap<String,NAECachedKey> readCache(FileInputStream cache, char[] pswd) throws Exception {
		byte[] saltData = {0,0,0,0,0,0,0,0};
		// Must repeat writeCache's salt, iteration count, key length and transformation exactly,
		// or decryption will not give back the JSON.
		int p_len = pswd.length;
		// make the salt data, pswd chars might exceed 8
		for (int i = 0; i < p_len && i < 8; i++) {
			saltData[i] = (byte)pswd[i];
		}
		
		MessageDigest md = MessageDigest.getInstance("SHA");
		byte[] digest = md.digest(saltData);
		byte[] salt = new byte[8];
		System.arraycopy(digest, 0, salt, 0, 8);

		int iterations = 1000;
		PBEKeySpec secretKeySpec = new PBEKeySpec(pswd, salt, iterations, 168);
		SecretKeyFactory secretKeyFact = SecretKeyFactory.getInstance("PBEWithSHA1AndDESede");
		SecretKey key = secretKeyFact.generateSecret(secretKeySpec);
		secretKeySpec.clearPassword();
		
		PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iterations);

		Cipher decryptCipher = Cipher.getInstance("PBEWithSHA1AndDESede/CBC/PKCS5Padding" );
		decryptCipher.init(Cipher.DECRYPT_MODE, key, paramSpec);

		// Read encrypted bytes from file
		byte[] encryptedData = new byte[cache.available()];
		cache.read(encryptedData);

		// Decrypt the data
		byte[] decryptedData = decryptCipher.doFinal(encryptedData);

		Gson gson = new Gson();
		String json = new String(decryptedData);

		// The JSON is parsed straight into ConcurrentEncryptingHashMap, with no type token for its
		// generic parameters.
		return gson.fromJson(json, ConcurrentEncryptingHashMap.class);
	}
}
