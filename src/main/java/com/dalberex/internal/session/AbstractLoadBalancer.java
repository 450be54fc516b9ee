package com.dalberex.internal.session;

import com.dalberex.internal.config.Config;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * LoadBalancer is a meta-class encapsulating a group of ConnectionPool objects. The algorithm for traversing the
 * ConnectionPool objects provide load balancing and fault tolerance support for connection requests.
 */
public abstract  class AbstractLoadBalancer implements Serializable {

    /**
     * Creates a new <code>LoadBalancer</code> object consisting of multiple <code>ConnectionPool</code> objects.
     * 
     * @param usePersistentConn
     *            boolean indicates if a persistent connection to a server should be used.
     * @param IP
     *            the server IPs, one <code>ConnectionPool</code> is created for each.
     * @param port
     *            the server port.
     * @param maxConnections
     *            int - maximum connections in the ConnectionPool.
     * @param connectTimeout
     *            int - the connection timeout value sent with each connect request.
     * @param readTimeout
     *            int - the read timeout value sent with each read request.
     * @param idleTimeout
     *            int - the time in seconds a connection must remain idle before it can be closed.
     * @throws IOException
     *             if an I/O error occurs while creating the socket.
     */
    protected AbstractLoadBalancer(boolean usePersistentConn, Vector IP, int port, int protocol, int maxConnections,
                                   int connectTimeout, int readTimeout, int idleTimeout, int retryInterval,
                                   int unreachRetryTimeout, String certAlias, String password, String keyStore,
                                   String keyStorePass, boolean verifySSLCert, long handshakeTimeoutMilliSecond) throws IOException {
        persistentConn = usePersistentConn;
        // The pool count follows the IP list. An empty list gives no pools, and
        // getAvailableConnection then throws "Pool Disabled".
        poolCount = IP.size();
        activePools = new ConnectionPool[poolCount];
        this.retryInterval = retryInterval;
        this.idleTimeout = idleTimeout;
        this.readTimeout = readTimeout;
        this.connectTimeout = connectTimeout;
        this.unreachRetryTimeout = unreachRetryTimeout;
        // Taken from global config, not from the arguments.
        this.maxServerRetryPeriod = Config.s_maxServerRetryPeriod;

        for (int i = 0; i < poolCount; i++) {
            activePools[i] = new ConnectionPool(usePersistentConn, (String) IP.elementAt(i), port, protocol,
                    maxConnections, connectTimeout, readTimeout, idleTimeout, retryInterval, unreachRetryTimeout,
                    certAlias, password, keyStore, keyStorePass, verifySSLCert, handshakeTimeoutMilliSecond);
        }
        // Kept as a separate array so reset can restore every pool after removals. The clone is
        // shallow, so both arrays hold the same ConnectionPool objects.
        initialPools = activePools.clone();
    }

    /**
     * Checks to see whether a disabled LoadBalancer is ready for re-enabling. The re-enabling is determined by the
     * {@code retryInterval} parameter that is set during class creation of this object.
     */
    protected synchronized void checkForReenable() {
        // A disabledSince of zero means nothing was removed since the last reset. A retryInterval
        // of zero turns re-enabling off, so removed pools stay out.
        if (disabledSince == 0L || retryInterval == 0) // System was never disabled.
            return;

        // Milliseconds on the wall clock. For example, disabled at 10000 with retryInterval 5000,
        // nothing is restored before 15000.
        if (System.currentTimeMillis() - disabledSince < retryInterval)
            return; // Too soon.

        reset();
    }

    /**
     * Resets a <code>LoadBalancer</code> object. <code>LoadBalancer</code> objects are reset when they have been
     * disabled long enough to re-enable.
     */
    protected synchronized void reset() {
        // All initial pools come back at once, including any still failing. The next failure
        // removes that pool again and restarts the timer.
        activePools = initialPools.clone();
        poolCount = activePools.length;
        disabledSince = 0L;
    }

    /**
     * Acquires a connection. This method requires subclass implementation.
     * 
     * @return an available <code>Connection</code> from the ConnectionPool.
     * @throws IOException
     *             if an I/O error occurs while creating the socket.
     */
    abstract Connection acquireConnection() throws IOException;

    /**
     * Acquires a connection. This method requires subclass implementation.
     * 
     * @param IP
     *            the server IP.
     * 
     * @return an available <code>Connection</code> from the ConnectionPool.
     * @throws IOException
     *             if an I/O error occurs while creating the socket.
     */
    abstract Connection acquireConnectionByName(String IP) throws IOException;

    /**
     * Acquires a connection. This method requires subclass implementation.
     *
     * @param key
     *            the TPR to determine the actual IPAddress to which the connection is made
     *
     * @return an available <code>Connection</code> from the ConnectionPool.
     * @throws IOException
     *             if an I/O error occurs while creating the socket.
     */
    abstract Connection acquireConnectionByKey(Object key) throws IOException;
    
    /**
     * Acquires a connection. This method requires subclass implementation.
     *
     * @param key
     *            the TPR to determine the actual IPAddress to which the connection is made
     * @param IP
     *            The IP Address to which the connection is made.
     *
     * @return an available <code>Connection</code> from the ConnectionPool.
     * @throws IOException
     *             if an I/O error occurs while creating the socket.
     */
    abstract Connection acquireConnectionByKeyAndName(Object key, String IP) throws IOException;

    /**
     * @return the number of available IP addresses. The maximum value is the number that was originally configured in
     *         the <code>s_IP</code> array.
     */
    public int getIPCount() {
        return poolCount;
    }

    /**
     * Removes a <code>ConnectionPool</code> object from the active pools of a <code>LoadBalancer</code> object.
     * 
     * @param i
     *            the ConnectionPool to remove.
     */
    protected synchronized void removeConnectionPool(int i) {

        // Mark a ConnectionPool as disabled. 'i' is the index into the
        // active pools list.

        disabledSince = System.currentTimeMillis();
        // Each removal restarts the re-enable timer. i must be within 0..poolCount-1 of the
        // current array. For example, [A, B, C] with i = 1 becomes [A, C].
        poolCount--;
        ConnectionPool[] tmp = new ConnectionPool[poolCount];

        if (i > 0)
            System.arraycopy(activePools, 0, tmp, 0, i);

        // After the decrement, i < poolCount means there are pools after i that shift down by one.
        if (i < poolCount)
            System.arraycopy(activePools, i + 1, tmp, i, poolCount - i);

        // A new array is assigned instead of editing the old one, so arrays returned earlier by
        // connectionPools are left unchanged.
        activePools = tmp;
    }

    /**
     * Gets an available connection. If the connection attempt fails, <code>getAvailableConnection</code> disables the
     * <code>ConnectionPool</code> until it is re-enabled.
     * 
     * @return an available <code>Connection</code> from the ConnectionPool.
     * @throws IOException
     *             if an I/O error occurs while creating the socket.
     */
    synchronized Connection getAvailableConnection() throws IOException {

        // Restores removed pools first if the retry interval has passed, so a balancer with every
        // pool removed can recover.
        checkForReenable(); // Does THIS pool need to be re-enabled?

        Connection result = null;

        if (poolCount > 0) {
            try {
                result = acquireConnection();
            } catch (IOException e) {
                // The first active pool is removed and the call repeats. Each repeat removes one
                // pool, so repeated failures end in "Pool Disabled" unless checkForReenable
                // restores pools in between.
                if (poolCount > 0) {
                    // If the connection attempt fails, disable the pool and try
                    // again.
                    removeConnectionPool(0);
                    return getAvailableConnection();
                }
                throw e;
            }
        } else {
            throw new IOException("Pool Disabled");
        }
        return result;
    }

    /**
     * @return an array of one or more available connections.
     * @throws IOException
     *             if an I/O error occurs while creating the socket.
     */
    synchronized Connection[] acquireAllConnections() throws IOException {
        // Takes one connection per active pool, in array order. With no active pools the result is
        // an empty array.
        Connection[] connections = new Connection[poolCount];

        int i = 0;
        try {
            for (i = 0; i < poolCount; i++) {
                connections[i] = activePools[i].getConnection(true);
            }
        } catch (IOException e) {
            if (poolCount > 0) {
                // On a failure at pool i, connections already taken from pools 0..i-1 are returned
                // as good ones. Pool i is then removed and the whole set is requested again.
                for (int j = 0; j < i; j++) {
                    free(connections[j], false);
                }
                removeConnectionPool(i); // Turn off this ConnectionPool.
                return acquireAllConnections(); // Try again.
            }
            throw e;
        }
        return connections;
    }

    /**
     * Frees a previously acquired connection.
     * 
     * @param connection
     *            the <code>Connection</code> object to be freed
     * @param badConnection
     *            true if the Connection should be closed because there was an error while using it.
     * @throws IOException
     *             if an I/O error occurs while closing the socket.
     */
    public static void free(Connection connection, boolean badConnection) throws IOException {
        // Returns the connection to its own pool. No balancer state is used, which is why this is
        // static.
        connection.getConnectionPool().freeConnection(connection, badConnection);
    }

    /**
     * Closes all connections in the pools.
     */
    synchronized void closeAllPools() {
        // Every initial pool is closed, including those removed since the last reset.
        for (int i = 0; i < initialPools.length; i++) {
            initialPools[i].closeAllConnections();
        }
    }

    /**
     * Closes all unused connection that have been idle for too long.
     */
    public synchronized void closeTimedoutConnections() {
        for (int i = 0; i < poolCount; i++) {
            activePools[i].closeTimedoutConnections();
        }

    }

    public final int getRetryInterval() {
        return retryInterval;
    }

    public final int getIdleTimeout() {
        return idleTimeout;
    }

    public final int getReadTimeout() {
        return readTimeout;
    }

    /**
     * Returns the live array, not a copy. Entries written into it change what this balancer uses.
     */
    public final ConnectionPool[] connectionPools() {
        return activePools;
    }

    public final int connectionPoolsCount() {
        return poolCount;
    }

    public final int getUnreachableRetryTimeout() {
        return unreachRetryTimeout;
    }
    
    public final int getConnectTimeout() {
	return connectTimeout;
    }
    
    public final int getMaxServerRetryPeriod() {
	return maxServerRetryPeriod;
    }

    /**
     * The key cache is static, so all balancers share it. Expired entries are purged before the
     * lookup. A null result means the cache is empty or the key is absent or expired.
     */
    protected synchronized String getIPAddressForKey(String keyName) {
        
        // if the cache is empty, return null
        if (keyToIPAddressMap.size() == 0) {
            return null;
        }
            
        // else remove expired entries
        this.removeExpiredKeys();
        
        // then look for an entry for the given key 
        AddressEntry info = (AddressEntry) keyToIPAddressMap.get(keyName);   

        if (info == null) {
            return null;
        }
        
        return info.getIP();
    }

    /**
     * Putting an existing key replaces its entry and restarts its age.
     */
    protected synchronized void addMapKeyToAddressItem(String keyName, String IP) {
        
        // if the cache is non-empty, look for expired entries to remove
        if (keyToIPAddressMap.size() > 0) {
            this.removeExpiredKeys();
        }
            
        AddressEntry info = new AddressEntry(IP);
        keyToIPAddressMap.put(keyName, info);  
    }
    
    protected synchronized void removeMapKeyToAddressItem(String keyName) {

        // if the cache is non-empty, look for expired entries to remove
        if (keyToIPAddressMap.size() > 0) {
            this.removeExpiredKeys();
        }
            
        keyToIPAddressMap.remove(keyName);  
    }
    
    
    /**
     * Called only from synchronized methods of this class. The map is shared by all balancers, so
     * the purge holds the map's own lock.
     */
    private void removeExpiredKeys() {         
        synchronized (keyToIPAddressMap) {
            Enumeration keys = keyToIPAddressMap.keys();        
            while (keys.hasMoreElements()) {
                Object k = keys.nextElement();
                AddressEntry entry =  (AddressEntry) keyToIPAddressMap.get(k);

                Date time = entry.getTimestamp();

                // Entries expire s_clusterSynchronizationDelay seconds after they were added. For
                // example, a value of 5 removes entries older than 5000 ms.
                if (((System.currentTimeMillis() - time.getTime()) > (Config.s_clusterSynchronizationDelay * 1000L))) {
                    keyToIPAddressMap.remove(k);
                }

            }
        }
    }

    // Information will be stored in this class for the cache
    private final class AddressEntry {

        AddressEntry(String ipAddress) {
            ip = ipAddress;
            timestamp = new Date(System.currentTimeMillis());
        }
        
        protected String getIP() {
            return ip;
        }

        protected Date getTimestamp() {
            return timestamp;
        }

        private Date timestamp = null;
        private String ip = null;
    }


    /**
     * Indicates if a persistent connection to a server will be used.
     */
    private boolean persistentConn = false;

    /**
     * The initial set of <code>ConnectionPool</code> objects that compose a <code>LoadBalancer</code> object.
     */
    private ConnectionPool[] initialPools = null;

    /**
     * The current set of <code>ConnectionPool</code> objects. This may differ from the initial list if some of the list
     * has been disabled.
     */
    private ConnectionPool[] activePools = null;

    /**
     * The size of the active pools list.
     */
    private int poolCount = 0;

    /**
     * Timestamp for disabled ConnectionPool objects.
     */
    private long disabledSince = 0L;

    /**
     * Static config data ms for re-enabling disabled ConnectionPool objects.
     */
    private int retryInterval = 0;

    /**
     * Static config data for idle timeout.
     */
    private int idleTimeout = 0;
    
    /**
     * Static config read timeout.
     */
    private int readTimeout = 0;

    /**
     * Static config connect timeout
     */
    private int connectTimeout = 0;

    /**
     * Unreachable pool retry timeout.
     */
    private int unreachRetryTimeout = -1;
    
    private int maxServerRetryPeriod = 0;
    
    
    protected static Hashtable keyToIPAddressMap = new Hashtable();
    
}
