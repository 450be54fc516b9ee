package com.dalberex.security.nae;

import com.dalberex.internal.session.AbstractLoadBalancer;
import com.dalberex.internal.session.Connection;
import com.dalberex.internal.xml.ServerVersion;
import com.dalberex.internal.xml.XMLException;

import java.io.IOException;
import java.security.Key;

/**
 * Exposes commonly used methods between NAESession and KMIPSession
 */
public interface NAESessionInterface {

    /**
     * Closes the session.
     */
    public void closeSession();


    /**
     * Returns whether or not the Sessions is closed
     * @return true if closed, false otherwise
     */
    public boolean isClosed();

    /**
     * Close pooled connections whose lease is timed out.
     * 
     */
    public void closeTimedoutConnections();

    /**
     * Returns the load balancers for this session
     * 
     * @return load balancers
     */
    AbstractLoadBalancer[] getLoadBalancers();

    /**
     * Get version of the NAE Server.
     * 
     * @return ServerVersion
     */
    public ServerVersion getServerVersion();

    /**
     * Returns User (doesn't imply it is logged in session) for this Session. Can be null
     * 
     * @return user name
     */
    public String getUser();
    
    /**
     * Records a mapping of key name to device IP
     * @param keyName
     * @param deviceIP
     */
    public void recordKeytoDeviceIPMapping(String keyName,String deviceIP);

	/**
	 * Removes the mapping for keyName
	 * @param keyName
	 */
	public void removeKeyToDeviceIPMapping(String keyName);

    
    public void validate();
    
    /**
     * In NAESession this is the message set through setCryptoMessage and can be null.
     */
    public String getCryptoMessage();
    
    /**
     * NAESession returns null when neither a passphrase nor a callback was given. Callers receive
     * a new array on each call.
     */
    public char[]  getPassphrase();
    
    /**
     * NAESession returns null when both key cache settings are disabled.
     */
    public Key getLocalKey(NAEKey naeKey);
    
    public byte[] getLocalDefaultIV(String keyName);

    /**
     * The flag behind this is static in both NAESession and NAESessionBase, so it is shared across
     * instances.
     */
    public boolean isFipsInit();

    public void fipsInit();
    
    public void cacheLocalKey(NAEKey key, KeyExportData[] keyData, boolean allVersion);
    
    /**
     * NAESession throws NAEException for a null or empty message before contacting the server.
     */
    public void logEvent(String message);
    
    public void writeToDisk(NAEKey naeKey);

	public Connection[] getConnections() throws IOException;

	public Connection getFirstConnectionImpl() throws IOException, XMLException;

}
