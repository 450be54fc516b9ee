package com.dalberex.internal.session;

import com.dalberex.internal.config.Config;
import com.dalberex.security.nae.AbstractNAECipher;
import com.dalberex.security.nae.NAEHMac;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import javax.net.SocketFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/* This class manages connection pooling for a list of connections */

final class ConnectionPool implements Serializable
{

	// maximum number of connections that should be opened
	private int maxConnections;

	/**
	 * Each counted connection sits in busyConnections, idleConnections or batchedConnections;
	 * getTotalConnections sums the three against maxConnections.
	 */
	private Vector busyConnections;

	private Vector idleConnections;

	private boolean created = false;

	private boolean initialized = false;

	/**
	 * Keyed by the cipher's hashKey() or, for NAEHMac, by fetchOperations(), so a later request
	 * with the same key can reuse the connection.
	 */
	private MultiMap batchedConnections;

	private String host;

	private int port;

	private int protocol;

	private int connectTimeout;

	private int readTimeout;

	private int idleTimeout;

	private int retryInterval;

	private int unreachableRetryTimeout;

	private boolean usePersistentConnections = false;

	private String certAlias = null;

	private String password = null;

	private String keyStore = null;

	private String keyStorePass = null;
	
	/**
	 * Not serialized, so a deserialized pool has a null factory until setSocketFactory is called.
	 */
	private transient SocketFactory socketFactory = null;

    private boolean verifySSLCert = false;
    private long handshakeTimeout = 0;

	private static final Logger logger = LogManager.getLogger(ConnectionPool.class);

	ConnectionPool(boolean usePers, String IP, int port, int protocol, int maxConnections, int connectTimeout, int readTimeout,
			int idleTimeout, int retryInterval, int unreachRetryTimeout, String certAlias, String password, String keyStore, String keyStorePass, boolean verifySSLCert, long handshakeTimeout)
			throws IOException
	{

		this.usePersistentConnections = usePers;
		host = IP;
		this.port = port;
		this.protocol = protocol;
		this.maxConnections = maxConnections;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		this.idleTimeout = idleTimeout;
		this.retryInterval = retryInterval;
		this.unreachableRetryTimeout = unreachRetryTimeout;
		this.certAlias = certAlias;
		this.password = password;
		this.keyStore = keyStore;
		this.keyStorePass = keyStorePass;
		this.verifySSLCert = verifySSLCert;
		this.handshakeTimeout = handshakeTimeout;
		idleConnections = new Vector();
		busyConnections = new Vector();
		batchedConnections = new MultiMap();
		initialized = true;
	}

	/**
	 * Numeric address of the configured host, as Connection.getIPAddress() names the server.
	 */
	String getHost() throws IOException
	{
		return InetAddress.getByName(host).getHostAddress();
	}

	SocketFactory getSocketFactory()
	{
		return socketFactory;
	}

	void setSocketFactory(SocketFactory factory)
	{
		this.socketFactory = factory;
	}

	/**
	 * Lower bound for the batch timeout in ms, i.e. 30 s.
	 */
	static long minBatchTimeout = (1000 * 30);

	// cleanup of stale connections
	void expireBatchedConnections() throws java.io.IOException
	{
		// batchTimeout = max(idleTimeout / 2, 30000) ms; idleTimeout 120000 gives 60000,
		// idleTimeout 20000 gives 30000. Expired entries are not closed: closeBatch releases the
		// batch and the connection moves to the idle list.
		Date now = new Date();
		long batchTimeout = Math.max(idleTimeout / 2, minBatchTimeout);
		Iterator it = batchedConnections.iterator();
		while (it.hasNext())
		{
			Pair p = (Pair) it.next();
			Connection tmp = (Connection) p.second;
			if (now.getTime() - tmp.lastUsedTime() > batchTimeout)
			{
				it.remove();
				tmp.closeBatch();
				idleConnections.addElement(tmp);
			}
		}
	}

	// need to close connections if their lifetime is beyond the
	// idle connection timeout, this is a check for connections that came
	// out of the idle and batched connections
	synchronized void closeTimedoutConnections()
	{
		try
		{
			Iterator it = idleConnections.iterator();
			long now = System.currentTimeMillis();
			while (it.hasNext())
			{
				Connection c = (Connection) it.next();
				// An idleTimeout of 0 or less disables expiry of idle connections; batched ones
				// still expire after at least 30 s.
				if (idleTimeout > 0 && c.lastUsedTime() + idleTimeout < now)
				{
					c.close();
					it.remove();
				}
			}

			expireBatchedConnections();
		}
		catch (Exception e)
		{
			// An exception ends the sweep early; it is logged and not propagated.
			logger.error("exception in closeTimedoutConnections");
		}
	}

	// Get pooled connection probably should call getConnection if batched
	// conn. doesnt work.

	synchronized Connection getBatchedConnection(Object c, boolean createNewConnection) throws java.io.IOException
	{

		logger.debug("getConnection() two param request: " + createNewConnection);
		if(batchedConnections != null){
			logger.debug("getConnection() Key batchedConnections size: " + batchedConnections.size()+ " another size: "+batchedConnections.getSize() );
		}
		if (c != null)
			logger.debug("getConnection(): Incoming object : " + c + " Class : " + c.getClass());

		Connection conn = null;
		Iterator iterator = batchedConnections.entrySet().iterator();
		// NAEHMac requests match on the hash code of the batch key against fetchOperations(); any
		// other request must pass an AbstractNAECipher, looked up by hashKey().
		if (c != null && c instanceof com.dalberex.security.nae.NAEHMac)

		{
			while (batchedConnections.getSize() > 0 && iterator.hasNext())
			{

				Map.Entry entry = (Map.Entry) iterator.next();

				logger.debug("getConnection() Key: " + entry.getKey() + " entry.getKey().hashCode() : " + entry.getKey().hashCode() + " object hashcode:  " + ((NAEHMac) c).fetchOperations().hashCode() + " incoming operation ::::: " + ((NAEHMac) c).fetchOperations());

				if (entry.getKey().hashCode() == ((NAEHMac) c).fetchOperations().hashCode())
				{
					LinkedList list = (LinkedList) entry.getValue();
					conn = (Connection) list.get(0);
					logger.debug("Returning connection from list: " + conn);

					Object object = batchedConnections.removeOne(((NAEHMac) c).fetchOperations());
					logger.debug("getConnection() object removed:  " + object);

				}

			}
			logger.debug("getConnection() Returning batched connection: " + conn);
			logger.debug("getConnection() Key batchedConnections size now: " + batchedConnections.size()+ " another size: "+batchedConnections.getSize() );

			if (conn != null)
			{

				// check to see if the batched connection ended up
				// being timed out, if so, try to get a non-batched
				// connection:
				if (isConnectionValid(conn))
				{
					return conn;
				}
				else
				{
					// A stale batched connection falls back to an idle or new one only when
					// createNewConnection is true.
					if (createNewConnection)
						return getConnection(true);
					else
						return null;
				}
			}
			else
			{
				return null;
			}

		}
		else
		{

			// Invalid connections taken here leave the pool; isConnectionValid closes those that
			// timed out.
			while ((conn = (Connection) batchedConnections.removeOne(((AbstractNAECipher) c).hashKey())) != null)
			{
				logger.debug("getConnection() Key batchedConnections size now: " + batchedConnections.size()+ " another size: "+batchedConnections.getSize() );
				if (isConnectionValid(conn))
				{
					return conn;
				}
			}

			if (createNewConnection)
				return getConnection(true);
			else
				return null;
		}

	}

	/**
	 * Side effect: a valid connection is marked assigned and added to busyConnections, so callers
	 * must not add it again. Timed-out connections are closed; already closed ones are only
	 * rejected.
	 */
	private boolean isConnectionValid(Connection c) throws java.io.IOException
	{

		if (idleTimeout > 0 && c.lastUsedTime() + idleTimeout < System.currentTimeMillis())
		{
			logger.debug("close existing connection");
			c.close();
			return false;
		}
		if(c.isClosed()) {		
			logger.debug("closed");
			return false;		
		}
		// return a non-batched connection

		logger.debug("Connection is valid");
		c.setIsAssigned(true);
		busyConnections.addElement(c);

		return true;
	}

	// totally synchronized because I need to make sure that only one thread is
	// checking for and creating
	// connections (having a separate connection manager thread would be nice
	// but we can't do that)
	synchronized Connection getConnection(boolean create) throws java.io.IOException
	{
		logger.debug("getConnection() create NEW");
		// try to see if there are any pooled connections to use:
		while (!idleConnections.isEmpty())
		{
			// Takes from the end, so the most recently freed connection is reused first and older
			// ones can age out.
			Connection existingConnection = (Connection) idleConnections.lastElement();
			int lastIndex = idleConnections.size() - 1;
			idleConnections.removeElementAt(lastIndex);

			// check to see if the pooled connection ended up
			// being timed out, if so, throw it away

			if (isConnectionValid(existingConnection))
			{
				return existingConnection;
			}

		}

		// no pooled connections, so we need to make a new one:
		if (!create)
		{
			return null;
		}

		// too bad we don't have some sort of synchronized method with
		// limited access:

		// check to see if the maximum number of connections has been exceeded.
		// if it has, we need to reuse a batched connection or
		// throw an exception
		if (getTotalConnections() >= maxConnections) // I know this
														// syncrhonization is a
														// bottleneck, sorry
		{
			// At the limit, batched connections are reclaimed one by one through closeBatch and
			// validation; the pool counts as full only when none of them is valid.
			logger.debug("getConnection() create NEW MAX Size");
			// ok, check to see if there are available batched connections
			while (this.batchedConnections.getSize() > 0)
			{
				Iterator it = this.batchedConnections.iterator();
				Pair p = (Pair) it.next();

				Connection tmp = (Connection) p.second;

				it.remove();
				tmp.closeBatch(); // ok, let this guy free up resources and
									// reclaim memory:)
				// return here:
				if (isConnectionValid(tmp))
					return tmp;
			}

			throw new java.io.IOException("NAE connection pool is full");
		}

		// Below the limit a new connection is created and counted as busy before it is returned.
		Connection connection = createConnection();
		connection.setIsAssigned(true);
		busyConnections.addElement(connection);

		return connection;

	}

	// create the connection by calling constructor:
	private Connection createConnection() throws java.io.IOException
	{		


		return Connection.create(host, port, protocol, connectTimeout, readTimeout, certAlias, password, this.keyStore, this.keyStorePass, true,
		        verifySSLCert, handshakeTimeout, this, isKmipPort());

	}

	private boolean isKmipPort()
	{
		// Only the first configured KMIP port is compared.
		if (Config.s_kmip_port.size() > 0)
		{
			return port == ((Integer) Config.s_kmip_port.get(0)).intValue();
		}
		
		return false;
	}

	private Date lastCheckTime = new Date();

	// You should check that connection really belongs to that connection pool,
	// not yet implemented...
	synchronized void freeConnection(Connection connection, boolean badConnection) throws java.io.IOException
	{
		// Removed from busy first, so the freed connection does not count in the capacity check
		// below.
		busyConnections.removeElement(connection);
		connection.setIsAssigned(false);

		// what we do now depends on whether or not we are using persistant
		// connections. If we are not, we can just close the connection. If we
		// are, then we need to batch the connection:

		Date now = new Date();

		// we want to check approximately 4 times as
		// frequently as this idle timeout to free up unused connections
		// this should be customizable maybe?
		long checkInterval = idleTimeout / 4;

		// Sweeps timed-out connections at most once per idleTimeout / 4 ms, e.g. every 15000 ms
		// for idleTimeout 60000; the sweep runs on frees, not on a separate thread.
		if (idleTimeout > 0 && now.getTime() - lastCheckTime.getTime() > checkInterval)
		{
			closeTimedoutConnections();

			lastCheckTime = now;
		}
		logger.debug("free() usePersistentConn " + usePersistentConnections + " ,badConnection " + badConnection + " ,maxConnections: " + maxConnections);
		logger.debug("free() total available " + idleConnections.size() + " , busyConnections " + busyConnections.size() + " ,batchedConnections: " + batchedConnections.size() + " , batchedConnections getSize(): " + batchedConnections.getSize());

		logger.debug("total : " + getTotalConnections());

		// Kept only in persistent pools, when not flagged bad and while the total without it is
		// below maxConnections; otherwise it is closed.
		if (usePersistentConnections && (!badConnection) && getTotalConnections() < maxConnections)
		{
			connection.setLastUsed(now);

			// Filed under its cipher's key so getBatchedConnection can hand it back to a request with
			// the same key.
			if (connection.getBatch())
			{
			
				Object cipher = connection.getCipher();
				
				if(cipher != null)
					logger.debug("free() Cipher : " + cipher + " Class: " + cipher.getClass());
				
				logger.debug("free() Before Batched Connection : " + batchedConnections.size()+" another size: "+batchedConnections.getSize());
              
				if(cipher instanceof com.dalberex.security.nae.NAEHMac){	
					
					long operationsHash = ((NAEHMac) connection.getCipher()).fetchOperations().hashCode();
		
					logger.debug("free() NAEHMAC instance put : " + operationsHash);
		
					batchedConnections.put(((NAEHMac) connection.getCipher()).fetchOperations(), connection);
		
				} else {
				
					logger.debug("free() AbstractNAECipher instance");
		
					batchedConnections.put(((AbstractNAECipher) connection.getCipher()).hashKey(), connection);
				}
				logger.debug("free() Batched Connection After returning: " + batchedConnections.size()+ " another size: "+batchedConnections.getSize());
				
			}
			else
			{
				idleConnections.addElement(connection);
			}
		}
		else
		{
			logger.debug("free() MAX SIZE or BAD connection closing it");
			connection.close();
		}

	}

	synchronized int getTotalConnections()
	{
		return idleConnections.size() + busyConnections.size() + batchedConnections.getSize();
	}

	// might want to throw an exception here if some connections couldn't be
	// closed:
	synchronized void closeAllConnections()
	{
		// Busy connections are closed too, even while their holders still use them.
		closeConnections(idleConnections);
		idleConnections.clear();

		closeConnections(busyConnections);
		busyConnections.clear();

		closeBatchedConnections();
		batchedConnections.clear();
	}

	private void closeConnections(Vector connections)
	{
		try
		{
			// An exception ends the loop; closeAllConnections clears the vector either way.
			for (int i = 0; i < connections.size(); i++)
			{
				Connection connection = (Connection) connections.elementAt(i);

				if (!connection.isClosed())
				{
					connection.close();
				}

			}

		}
		catch (Exception e)
		{
			// ignored
		}
	}

	private void closeBatchedConnections()
	{

		try
		{
			Iterator it = batchedConnections.iterator();
			while (it.hasNext())
			{

				Pair p = (Pair) it.next();
				Connection tmp = (Connection) p.second;
				// Removed before close, so the entry leaves the map even if close throws.
				it.remove();
				if (!tmp.isClosed())
				{
					tmp.close();
				}

			}
		}
		catch (Exception e)
		{
			// don't care
		}
	}
}
