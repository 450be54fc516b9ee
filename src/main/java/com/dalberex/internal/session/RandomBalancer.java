/*
 * Hands out connections from the inherited connection pools, choosing pools at random.
 * acquireConnection tries pools without blocking, then blocking; it drops any pool that throws
 * IOException, and while no pools are left it waits on checkForReenable for the unreachable-retry
 * timeout. The key- and name-based methods first look for a batched connection, or for the pool
 * whose host is paired with the key name, and fall back to acquireConnection. Every acquire method
 * is synchronized, so currentPool and random are used by one thread at a time.
 */
package com.dalberex.internal.session;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Random load balancer. Issues new requests to a randomly chosen
 * server to get the request processed.
 */
public class RandomBalancer extends AbstractLoadBalancer {
	
	private int currentPool = 0;
	/**
	 * Seeded with hashCode() plus the current time, so instances made in the same millisecond
	 * usually get different sequences.
	 */
	private Random random = new Random(hashCode() + System.currentTimeMillis());
	private static final Logger logger = LogManager.getLogger(RandomBalancer.class);
	
	/**
	 * Standard constructor.
	 * 
	 * @param usePersistentConn are we using persistent connections
	 * @param IP the vector of IP addresses
	 * @param port the port to connect on.
	 * @param protocol the protocol to use.
	 * @param maxConnections the maximum number of connections we can make to any
	 *      single IP address in the list.
	 * @param connectTimeout how long to wait for a client connection to NAE.
	 * @param readTimeout how long to wait on a socket to NAE for a read.
	 * @param idleTimeout how long until we close an idle connection.
	 * @param retryInterval How frequently to check for servers to come back online
	 * @param unreachRetryTimeout How long to keep trying for
	 * @param certAlias the alias of the client certificate for connecting to server of SSL protocol
	 * @param password the keystore password.
     * @param keyStore 
     * @param keyStorePass 
     * @param verifySSLCert 
	 * @param handshakeTimeout 
	 */
	public RandomBalancer(boolean usePersistentConn, Vector IP, int port, int protocol,
			               int maxConnections, int connectTimeout, int readTimeout, int idleTimeout,
			               int retryInterval, int unreachRetryTimeout,
			               String certAlias, String password,
			               String keyStore, String keyStorePass, boolean verifySSLCert, long handshakeTimeout)
			               throws IOException {
		
		super(usePersistentConn, IP, port, protocol, maxConnections,
			  connectTimeout, readTimeout, idleTimeout, retryInterval, unreachRetryTimeout, certAlias,
			  password, keyStore, keyStorePass, verifySSLCert, handshakeTimeout);
		// nextInt needs a positive bound, so this throws IllegalArgumentException if the
		// superclass set up no pools.
		currentPool = random.nextInt(connectionPoolsCount());
	}
	
	/**
	 * This gets a connection based on chosing a host for a key alias
	 *
	 * @param keyName
	 * @return Connection
	 * @throws IOException
	 */
	@Override
	synchronized Connection acquireConnectionByName(String keyName)
	throws IOException
	{
		logger.entry();
	
		checkForReenable();
	
		if (connectionPoolsCount() == 0)
		{
			throw new IOException("Pool Disabled");
		}
	
		// With no key-to-address pairs there is no preferred host, so any pool will do.
		if (keyToIPAddressMap.size() == 0)
		{
			return acquireConnection();
		}
		
		Connection result = null;
		int i;
		for (i = 0; i < connectionPoolsCount() && result == null; i++)
		{
			// The paired address is looked up again on each pass; the loop ends at the first
			// matching pool that yields a connection.
			if (connectionPools()[i].getHost().equals(getIPAddressForKey(keyName)))
			{
				try
				{
					// A null from the non-blocking call means nothing was ready, so the blocking
					// call is tried next on the same pool.
					result = connectionPools()[i].getConnection(false);
				}
				catch (IOException e)
				{
					// A pool that throws is dropped together with the key's pairing, and the
					// request goes to any remaining pool instead of failing.
					removeConnectionPool(i);
					removeMapKeyToAddressItem(keyName);
					return acquireConnection();
				}
				if (result == null)
				{
					try
					{
						result = connectionPools()[i].getConnection(true);
					}
					catch (IOException e)
					{
						removeConnectionPool(i);
						removeMapKeyToAddressItem(keyName);
						return acquireConnection();
					}
					if (result == null)
					{
						removeConnectionPool(i);
						removeMapKeyToAddressItem(keyName);
						return acquireConnection();
					}
				}
			}
		}
		// Reached when no pool's host matched the paired address, so the pairing is removed before
		// falling back.
		if (result == null)
		{
			removeMapKeyToAddressItem(keyName);
			return acquireConnection();
		}
		logger.exit(result);
		return result;
	}
	
	/**
	 * Gets a connection based on chosing a host at random.
	 * This is most useful for the global case.
	 * 
	 * @return the connection found.
	 * @throws IOException if connectivity problems exist
	 */
	@Override
	synchronized Connection acquireConnection() throws IOException {
		Connection result = null;
		boolean loggedErrorAlready = false;
		
		logger.entry();
		checkForReenable();
		if (connectionPoolsCount() == 0) {
			throw new IOException("Pool Disabled");
		}

		// startTime is taken once, so the retry window covers the whole call: with a timeout of
		// 5000 and the last pool failing 3000 ms in, the wait for a re-enabled pool lasts about
		// 2000 ms more.
		long startTime = System.currentTimeMillis();
		// This will cycle through all pools and return the first one that
		// gives us a connection.
		// Get a try with non-blocking
		for(int i = 0; i < connectionPoolsCount() && result == null; i++)
		{
			// Each try picks again, so within one pass a pool may be tried twice and another not
			// at all; the pass is bounded by the pool count, which drops as failing pools are
			// removed.
			currentPool = random.nextInt(connectionPoolsCount());
			try {
				result = connectionPools()[currentPool].getConnection(false);
			} catch (IOException e) {
				removeConnectionPool(currentPool);
				// Spins only once the last pool is gone, calling checkForReenable until a pool
				// returns or, unless the timeout is -1 (retry forever), the window closes.
				while (connectionPoolsCount() == 0 && (getUnreachableRetryTimeout() == -1 ||
						startTime + getUnreachableRetryTimeout() >
						 System.currentTimeMillis()))	{
					if (!loggedErrorAlready) {
						logger.error("Unable to get existing connection to any NAE server, retrying....");
						loggedErrorAlready = true;
					}
					checkForReenable();
				}
				if (connectionPoolsCount() == 0) {
					logger.error("Out of connection pools, cannot get connextion, throwing IOExcpetion to caller");
					throw e;
				}
			}
		}
		// Still didn't find a pool, try blocking
		// this will either get a connection or throw an IOException
		while (result == null) {
			currentPool = random.nextInt(connectionPoolsCount());
			try {
				result = connectionPools()[currentPool].getConnection(true);
			} catch (IOException e) {
				removeConnectionPool(currentPool);
				while (connectionPoolsCount() == 0 && (getUnreachableRetryTimeout() == -1 ||
											 startTime + getUnreachableRetryTimeout() > System.currentTimeMillis())) {
					if (!loggedErrorAlready) {
						logger.error("Unable to get a new connection to any NAE server, retrying for {} milliseconds (-1 = forever)",
								new Object[]{getUnreachableRetryTimeout(), null});
						loggedErrorAlready = true;
					}
					checkForReenable();
				}
				if (connectionPoolsCount() == 0) {
					logger.error("getConnection", "Out of connection pools, cannot create connection, throwing IOException to caller");
					throw e;
				}
			}
		}
		logger.exit(result);
		return result;
	}

	/**
	 * Gets a connection for the given cipher, first trying randomly chosen
	 * pools without blocking, then falling back to acquireConnection().
	 * 
	 * @param cipher the cipher whose key we're getting a connection for.
	 * @return the connection found.
	 * @throws IOException exceptions get thrown back to caller
	 */
	@Override
	synchronized Connection acquireConnectionByKey(Object cipher) throws IOException {
		Connection result = null;
		checkForReenable();
		// pool records the index last tried so the catch can remove it; currentPool is only read
		// here, never advanced.
		int pool = currentPool;
		try {
			// At most one non-blocking try per pool count, each at a random index; with no pools
			// the loop is skipped, acquireConnection throws, and the catch rethrows.
			for (int i = 0; i < connectionPoolsCount(); i++) {
				pool = random.nextInt(connectionPoolsCount());
				result = connectionPools()[pool].getBatchedConnection(cipher, false); 
				if (result != null) {
					break;
				}
			}
	
			if (result == null) {
				result = acquireConnection();
			}
			return result;
		} catch (IOException e) {
			if (connectionPoolsCount() > 0) {
				removeConnectionPool(pool);
				// get another pool.
				return acquireConnection();
			} else {
				throw e;
			}
		}
	}

	/**
	 * Gets a connection for the given cipher from the pool of the server
	 * paired with the key name, without blocking, then falls back to
	 * acquireConnectionByName().
	 * 
	 * @param cipher the cipher whose key we're getting a connection for.
	 * @param keyName of key for pairing keyname and server per name
	 * @return the connection found.
	 * @throws IOException exceptions get thrown back to caller
	 */
	@Override
	synchronized Connection acquireConnectionByKeyAndName(Object cipher, String keyName) throws IOException {
		checkForReenable();
		if (keyToIPAddressMap.size() == 0)
		{
			return acquireConnectionByKey(cipher);
		}
		Connection result = null;
		int i = 0;
		try {
			for (i = 0; i < connectionPoolsCount(); i++)
			{
	            // Only the pool whose host matches the key's paired address is asked; if
	            // getBatchedConnection throws, i still indexes that pool for the catch.
	            if (connectionPools()[i].getHost().equals(getIPAddressForKey(keyName)))
	            {
					result = connectionPools()[i].getBatchedConnection(cipher, false); 
					if (result != null)
					{
						break;
					}
	            }
			}
			// With no ready batched connection, acquireConnectionByName tries the paired host with
			// plain connections, blocking if needed.
			if (result == null) {
				result = acquireConnectionByName(keyName);
			}
			return result;
		} catch (IOException e) {
			if (connectionPoolsCount() > 0) {
				// i equals the old pool count when acquireConnectionByName failed; it removes a pool that fails itself.
				if (i < connectionPoolsCount())
					removeConnectionPool(i);
				removeMapKeyToAddressItem(keyName);
				return acquireConnection();
			} else {
				throw e;
			}
		}
	}
}
