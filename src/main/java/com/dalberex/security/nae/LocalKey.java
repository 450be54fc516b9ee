/*
 * Turns key material exported from the key server into JCE keys for local crypto, and caches that
 * material. getKey looks the key up; on a miss it exports and caches through cacheKey, then falls
 * back to the persistent cache. It rebuilds a SecretKeySpec, a public key or a private key from
 * the entry. The map is static and shared, while the session, the set of entries read from disk
 * and the re-entry flag belong to each instance.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.cache.ConcurrentEncryptingHashMap;
import com.dalberex.internal.cache.NAECachedKey;
import com.dalberex.internal.cache.PersistentCache;
import com.dalberex.internal.cache.PersistentCacheThread;
import com.dalberex.internal.config.Config;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The in-memory key cache for local crypto. Key material is exported from the server once per
 * key version and held encrypted in one map shared by all sessions, under "name#version", with
 * "_public" or "_private" added for asymmetric keys. Entries expire after s_keyCacheExpiry
 * seconds (0: never). With the persistent cache on, the map is also written to disk, and read
 * back when the server cannot give a key.
 */
public class LocalKey {

	private static final Logger logger = LogManager.getLogger(LocalKey.class);

	/**
	 * Static, so every LocalKey and every session sees the same entries; the keys are the names
	 * built by entryName.
	 */
	private static final ConcurrentEncryptingHashMap<String, NAECachedKey> keyCache =
			new ConcurrentEncryptingHashMap<String, NAECachedKey>();

	/** Names of the entries read from disk, dropped by forceCleanupFromMemory. */
	private final Set<String> loadedFromDisk = ConcurrentHashMap.newKeySet();

	/**
	 * The passphrase source used when the key has no session of its own.
	 */
	private NAESessionInterface session;

	/**
	 * Set in the thread in which this cache exports a key, so that a failing key info read does
	 * not come back here.
	 */
	private final ThreadLocal<Boolean> refreshChain = ThreadLocal.withInitial(() -> Boolean.FALSE);

	LocalKey() {
	}

	void setSession(NAESessionInterface session) {
		this.session = session;
	}

	static ConcurrentEncryptingHashMap<String, NAECachedKey> getKeyCache() {
		return keyCache;
	}

	boolean isRefreshChain() {
		return refreshChain.get();
	}

	/**
	 * Returns the material of the key's version (the highest version cached when the key's
	 * version is not known yet) as a JCE key. On a miss the key is exported from the server and
	 * cached; failing that, the persistent cache is read when it is on.
	 *
	 * @return the key, or null when it cannot be had
	 */
	Key getKey(NAEKey key, String user) {
		// Runs before the lookup so that an expired entry is never returned; it also drops every
		// other expired entry.
		cleanupKeyStore(Config.s_keyCacheExpiry);
		NAECachedKey cached = lookup(key);
		// While this thread is already exporting, a miss does not export again. The disk read also
		// sits inside this branch, so such a miss returns null straight away.
		if (cached == null && !refreshChain.get()) {
			refreshChain.set(Boolean.TRUE);
			try {
				// Secret keys on the XML protocol are cached by the export itself.
				byte[] material = key.doXMLExport(false);
				// Checked again after the export: if the export has already put the entry, it is
				// not overwritten with this copy.
				if (material != null && lookup(key) == null) {
					String keyData = (key instanceof NAESecretKey) ? DalberexProvider.byteArray2Hex(material)
							: DalberexProvider.toString(material);
					// An unknown version (-1) is stored as version 0, so a later lookup with
					// version -1 still finds it as the highest version.
					cacheKey(key, new KeyExportData[] { new KeyExportData(Math.max(key.keyVersion, 0), null, keyData) },
							user, false);
				}
			} catch (RuntimeException e) {
				// A failed export is only logged; the persistent cache may still answer.
				logger.warn("Cannot export key {} for local crypto: {}", key.getName(), e.getMessage());
			} finally {
				// Reset in finally, so an exception cannot leave the thread marked.
				refreshChain.set(Boolean.FALSE);
			}
			cached = lookup(key);
			if (cached == null && Config.s_persistCacheEnabled) {
				loadFromDisk(key, user);
				cached = lookup(key);
			}
		}
		if (cached == null) {
			return null;
		}
		NAEKey cachedKey = cached.getKey();
		try {
			if (cachedKey instanceof NAESecretKey) {
				// SecretKeySpec takes its own copy of the bytes, so zeroing keyData in finally
				// does not affect the returned key.
				return new SecretKeySpec(cachedKey.keyData, cachedKey.getAlgorithm());
			}
			// Asymmetric keys are exported as PEM or Base64 text; a private key in PKCS#1 form
			// ("RSA PRIVATE KEY") is put into a PKCS#8 structure for the key factory.
			String text = DalberexProvider.toString(cachedKey.keyData);
			// The regex removes the dash-delimited BEGIN and END markers, leaving the Base64 body;
			// Base64 text without markers passes through unchanged.
			byte[] der = Base64.decode(text.replaceAll("-----[^-]*-----", ""));
			KeyFactory factory = KeyFactory.getInstance(cachedKey.getAlgorithm());
			if (cachedKey instanceof NAEPublicKey) {
				// Public keys are decoded as an X.509 SubjectPublicKeyInfo.
				return factory.generatePublic(new X509EncodedKeySpec(der));
			}
			if (text.contains("RSA PRIVATE KEY")) {
				ByteArrayOutputStream info = new ByteArrayOutputStream();
				// Builds SEQUENCE { prefix, OCTET STRING(PKCS#1 bytes) }: the key is wrapped with
				// tag 0x04, and the whole info is then wrapped in a 0x30 sequence.
				info.write(pkcs8Prefix, 0, pkcs8Prefix.length);
				writeDer(info, 0x04, der);
				ByteArrayOutputStream pkcs8 = new ByteArrayOutputStream();
				writeDer(pkcs8, 0x30, info.toByteArray());
				der = pkcs8.toByteArray();
			}
			return factory.generatePrivate(new PKCS8EncodedKeySpec(der));
		} catch (GeneralSecurityException e) {
			logger.error("Cannot use the cached key {}: {}", key.getName(), e.getMessage());
			return null;
		} finally {
			// Zeroes the material held by the entry's key object on every path, including when the
			// key could not be built.
			Arrays.fill(cachedKey.keyData, (byte) 0);
		}
	}

	/**
	 * @param keyName "name#version"
	 * @return the default IV of a cached secret key, or null
	 */
	byte[] getDefaultIV(String keyName) {
		// Looks up the exact entry name, with no expiry check first.
		NAECachedKey cached = keyCache.get(keyName, NAECachedKey.class);
		if (cached == null) {
			return null;
		}
		return DalberexProvider.hex2ByteArray(cached.getKey().defaultIV);
	}

	/**
	 * Caches each exported version of a key with the key's info, stamped now, and writes the
	 * cache to disk when the persistent cache is on.
	 */
	void cacheKey(NAEKey key, KeyExportData[] keyData, String user, boolean allVersions) {
		// A null export list caches nothing and skips the disk write.
		if (keyData == null) {
			return;
		}
		// loads the key info that goes with the material
		String algorithm = key.getAlgorithm();
		for (KeyExportData data : keyData) {
			int version = data.getKeyVersion();
			NAEKey copy;
			byte[] material;
			if (key instanceof NAEPublicKey) {
				copy = NAEKey.getPublicKey(key.getName(), null);
				material = DalberexProvider.toByteArray(data.getKeyData());
			} else if (key instanceof NAEPrivateKey) {
				copy = NAEKey.getPrivateKey(key.getName(), null);
				material = DalberexProvider.toByteArray(data.getKeyData());
			} else {
				copy = NAEKey.getSecretKey(key.getName(), null);
				// Secret material arrives as hex and asymmetric material as text, so only secret
				// keys are hex-decoded.
				material = DalberexProvider.hex2ByteArray(data.getKeyData());
			}
			key.copyKeyInfo(copy);
			copy.algorithms = new String[] { algorithm };
			// Each version gets a fresh key object of the same kind, and these three fields pin it
			// to that one version.
			copy.keyVersion = version;
			copy.currentKeyVersion = version;
			copy.requestedKeyVersion = version;
			KeyInfoData info = findInfo(key.keyInfoData, version);
			// The IV comes from this version's KeyInfoData when one exists, otherwise from the
			// key's own default IV.
			copy.defaultIV = (info != null) ? info.getDefaultIV() : key.defaultIV;
			copy.keyData = material;
			keyCache.put(entryName(key, version), new NAECachedKey(copy));
			// The plain bytes are zeroed once the entry is stored.
			Arrays.fill(material, (byte) 0);
		}
		if (Config.s_persistCacheEnabled) {
			// The cache is written once per call, after all versions are stored.
			writeToDisk(key, user);
		}
	}

	/**
	 * Writes the whole cache to the user's cache file, in the background.
	 */
	void writeToDisk(NAEKey key, String user) {
		// Uses the passphrase of the key's session, or this cache's session when the key has none.
		new PersistentCacheThread(keyCache, user, passphrase(key));
	}

	/**
	 * @return the cached version of the key as export data (hex material for secret keys), or
	 *         null; all versions are never answered from the cache
	 */
	KeyExportData[] getKeyExportData(NAEKey key, String user, boolean allVersions) {
		if (allVersions) {
			return null;
		}
		cleanupKeyStore(Config.s_keyCacheExpiry);
		NAECachedKey cached = lookup(key);
		if (cached == null) {
			return null;
		}
		NAEKey cachedKey = cached.getKey();
		// The fingerprint is found by the cached version in the cached key info; without a match
		// it is null.
		KeyInfoData info = findInfo(cachedKey.keyInfoData, cachedKey.keyVersion);
		String keyData = (cachedKey instanceof NAESecretKey) ? DalberexProvider.byteArray2Hex(cachedKey.keyData)
				: DalberexProvider.toString(cachedKey.keyData);
		return new KeyExportData[] {
				new KeyExportData(cachedKey.keyVersion, info != null ? info.getFingerprint() : null, keyData) };
	}

	/**
	 * As getKeyExportData, after reading the persistent cache.
	 */
	KeyExportData[] getExportDataDisk(NAEKey key, boolean allVersions, String user) {
		// Entries already in memory win over those on disk.
		loadFromDisk(key, user);
		return getKeyExportData(key, user, allVersions);
	}

	/**
	 * @return the cached key (for its key info), the persistent cache read only when the key is
	 *         not in memory, or null
	 */
	NAEKey getKeyInfoFromPCache(NAEKey key, String user) {
		// No expiry check here, unlike getKey.
		NAECachedKey cached = lookup(key);
		if (cached == null) {
			loadFromDisk(key, user);
			cached = lookup(key);
		}
		return (cached == null) ? null : cached.getKey();
	}

	/**
	 * Prints the name, algorithm and time of each key in the user's persistent cache file.
	 */
	static void printPersistentCache(String user, char[] passphrase) {
		try {
			ConcurrentEncryptingHashMap<String, NAECachedKey> disk = new PersistentCache().readFromDisk(user, passphrase);
			for (String name : disk.keySet()) {
				NAECachedKey cached = disk.get(name, NAECachedKey.class);
				System.out.println("Key name : " + name + "; Key Algorithm : " + cached.getKey().getAlgorithm()
						+ "; Key timestamp : " + new Date(cached.getTimeStamp()));
			}
		} catch (Exception e) {
			// Any exception from reading or printing becomes an NAEException with the original
			// message appended.
			throw new NAEException("Error printing key from persistent cache. " + e.getMessage());
		}
	}

	/**
	 * Drops the entries read from disk.
	 */
	void forceCleanupFromMemory() {
		// Only the entries this instance read from disk are removed. Entries cached from exports,
		// and those read by other instances, stay.
		for (String name : loadedFromDisk) {
			byte[] sealed = (byte[]) keyCache.remove(name);
			if (sealed != null) {
				Arrays.fill(sealed, (byte) 0);
			}
		}
		loadedFromDisk.clear();
	}

	/**
	 * Drops the entries cached more than <code>expiry</code> seconds ago; 0 keeps them.
	 */
	void cleanupKeyStore(long expiry) {
		if (expiry <= 0) {
			return;
		}
		// expiry is in seconds: with 300, an entry stamped more than 300000 ms before now is
		// removed.
		long oldest = System.currentTimeMillis() - expiry * 1000;
		for (String name : keyCache.keySet()) {
			NAECachedKey cached = keyCache.get(name, NAECachedKey.class);
			if (cached != null && cached.getTimeStamp() < oldest) {
				logger.debug("Cached key {} expired", name);
				keyCache.remove(name);
			}
		}
	}

	/**
	 * @return true if the cached key info marks that version "Restricted"
	 */
	boolean isRestrictedinLocalCache(int version, String keyName) {
		// The name has no _public or _private suffix, so only secret-key entries can match; a
		// missing entry or missing info gives false.
		NAECachedKey cached = keyCache.get(keyName + "#" + version, NAECachedKey.class);
		if (cached == null) {
			return false;
		}
		KeyInfoData info = findInfo(cached.getKey().keyInfoData, version);
		return info != null && "Restricted".equalsIgnoreCase(info.getKeyVersionState());
	}

	/**
	 * Reads the user's cache file into memory; entries already in memory are kept, and entries
	 * cached more than s_persistCacheExpiryKeys seconds ago (when above 0) are skipped. The entries
	 * read keep the time they were cached, also when the cache is written again.
	 */
	private void loadFromDisk(NAEKey key, String user) {
		try {
			ConcurrentEncryptingHashMap<String, NAECachedKey> disk = new PersistentCache().readFromDisk(user, passphrase(key));
			// s_persistCacheExpiryKeys is in seconds; at 0 or below, every entry on disk is loaded
			// whatever its age.
			long oldest = System.currentTimeMillis() - Config.s_persistCacheExpiryKeys * 1000;
			for (String name : disk.keySet()) {
				NAECachedKey cached = disk.get(name, NAECachedKey.class);
				// Memory wins: a name that is already cached is neither replaced nor recorded as
				// read from disk, so forceCleanupFromMemory leaves it.
				if (!keyCache.containsKey(name) && (Config.s_persistCacheExpiryKeys <= 0 || cached.getTimeStamp() >= oldest)) {
					keyCache.put(name, cached);
					loadedFromDisk.add(name);
				}
			}
		} catch (Exception e) {
			// A read failure is only logged; callers then find nothing in memory.
			logger.error("Cannot read the persistent key cache: {}", e.getMessage());
		}
	}

	private char[] passphrase(NAEKey key) {
		NAESessionInterface s = (key.getSession() != null) ? key.getSession() : session;
		// Null when neither the key nor this cache has a session.
		return (s == null) ? null : s.getPassphrase();
	}

	/**
	 * The entry of the key's version; for an unknown version (-1), the highest version cached.
	 */
	private static NAECachedKey lookup(NAEKey key) {
		if (key.keyVersion >= 0) {
			return keyCache.get(entryName(key, key.keyVersion), NAECachedKey.class);
		}
		String prefix = key.getName() + "#";
		// The suffix is whatever entryName adds after the version. For a public key named k,
		// entryName gives k#0_public; the prefix k# is 2 long, and substring(3) leaves _public.
		// For a secret key the suffix is empty.
		String suffix = entryName(key, 0).substring(prefix.length() + 1);
		String best = null;
		int bestVersion = -1;
		for (String name : keyCache.keySet()) {
			if (name.startsWith(prefix) && name.endsWith(suffix)) {
				String version = name.substring(prefix.length(), name.length() - suffix.length());
				// The digit check stops a secret key's empty suffix from picking up asymmetric
				// entries: k#3_public does end with the empty string, but 3_public is not a
				// number.
				if (version.matches("\\d+") && Integer.parseInt(version) > bestVersion) {
					bestVersion = Integer.parseInt(version);
					best = name;
				}
			}
		}
		return (best == null) ? null : keyCache.get(best, NAECachedKey.class);
	}

	private static String entryName(NAEKey key, int version) {
		String name = key.getName() + "#" + version;
		if (key instanceof NAEPublicKey) {
			return name + "_public";
		}
		if (key instanceof NAEPrivateKey) {
			return name + "_private";
		}
		return name;
	}

	/** Version 0 and the rsaEncryption algorithm identifier of a PKCS#8 PrivateKeyInfo. */
	private static final byte[] pkcs8Prefix = { 0x02, 0x01, 0x00, 0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48,
			(byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00 };

	/** Writes one DER element: tag, length, content. */
	private static void writeDer(ByteArrayOutputStream out, int tag, byte[] content) {
		out.write(tag);
		// Short form for lengths under 128: a single byte holding the length itself.
		if (content.length < 128) {
			out.write(content.length);
		} else {
			// Long form: 0x80 plus the count of length bytes, then the length bytes. For 300,
			// toByteArray gives 01 2C, written as 82 01 2C; for 200 it gives 00 C8, the sign byte
			// is skipped, and 81 C8 is written.
			byte[] length = BigInteger.valueOf(content.length).toByteArray();
			int skip = (length[0] == 0) ? 1 : 0;
			out.write(0x80 | (length.length - skip));
			out.write(length, skip, length.length - skip);
		}
		out.write(content, 0, content.length);
	}

	/**
	 * The first entry with the version wins; a null array or no match gives null.
	 */
	private static KeyInfoData findInfo(KeyInfoData[] infos, int version) {
		if (infos != null) {
			for (KeyInfoData info : infos) {
				if (info.getKeyVersion() == version) {
					return info;
				}
			}
		}
		return null;
	}
}
