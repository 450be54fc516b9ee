/*
 * Writes a cache snapshot in the background: the constructor stores its arguments, then starts a
 * thread that calls writeToDisk and only prints failures.
 */
package com.dalberex.internal.cache;

public class PersistentCacheThread implements Runnable { 
	private ConcurrentEncryptingHashMap<String, NAECachedKey> cache = null;
	private String userName;
	private char[] passPhrase;

	public PersistentCacheThread( ConcurrentEncryptingHashMap map, String userName, char[] passPhrase ) {
		this.cache = map;
		this.userName = userName;
		this.passPhrase = passPhrase;

		// The fields are assigned before start(), so run sees them.
		Thread t = new Thread(this);
		t.start();
	}

	public void run() { 
		try {
			PersistentCache.writeToDisk( cache, userName, passPhrase );

		} catch (Exception e) {
			e.printStackTrace();
		}
	};
}
