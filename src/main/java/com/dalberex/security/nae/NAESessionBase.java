/*
 * Routes connection requests from NAE and KMIP sessions to the matching getConnectionImpl variant
 * of each session and returns connections to the round-robin balancer. Every lookup follows one
 * pattern: a null session is replaced by DalberexProvider's default session and the method calls
 * itself again, an NAESession is called directly, and any other implementation is cast to
 * KMIPSession. Freeing a connection ignores which non-null session is passed and hands the
 * connection straight to RoundRobinBalancer. A static flag records FIPS initialization for all
 * instances.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.session.Connection;
import com.dalberex.internal.session.RoundRobinBalancer;
import com.dalberex.internal.xml.XMLException;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Gets and frees connections of NAE and KMIP sessions. A null session
 * stands for the default session.
 */
public class NAESessionBase {

    /**
     * Static, so one call to fipsInit on any instance marks FIPS as initialized for every
     * instance; this class has no method that clears it.
     */
    private static boolean fipsInitialized = false;
    private static final Logger logger = LogManager.getLogger(NAESessionBase.class);

    public final static Connection getConnection(NAESessionInterface session) throws IOException,
            XMLException {
        if (session == null)
            return getConnection(DalberexProvider.getDefaultSession());
		else if (session instanceof NAESession)
			return ((NAESession) session).getConnectionImpl();
		else
			return  ((KMIPSession) session).getConnectionImpl();


    }
    
    /**
     * Same dispatch as getConnection, but keyName is passed on so the session can pick a
     * connection for that key.
     */
    final static Connection getConnectionForKey(NAESessionInterface session, String keyName) throws IOException,
    XMLException {
		if (session == null)
			return getConnectionForKey(DalberexProvider.getDefaultSession(), keyName);
		
		else if (session instanceof NAESession)
			return ((NAESession) session).getConnectionImpl(keyName);

		else
			return  ((KMIPSession) session).getConnectionImpl(keyName);
	}
    
    /**
     * Passes the cipher on so the session can choose a connection suited to it.
     */
    final static Connection getConnectionForCipher(NAESessionInterface session, AbstractNAECipher c) throws IOException,
    XMLException {
		if (session == null)
			return getConnectionForCipher(DalberexProvider.getDefaultSession(), c);
		
		else if (session instanceof NAESession)
			return ((NAESession) session).getConnectionImpl(c);

		else
			return  ((KMIPSession) session).getConnectionImpl(c);
	}
    
    /**
     * Combines the cipher and key-name variants; the default-session fallback keeps both
     * arguments.
     */
    final static Connection getConnectionForCipherKey(NAESessionInterface session, AbstractNAECipher c, String keyName) throws IOException,
    XMLException {
		if (session == null)
			return getConnectionForCipherKey(DalberexProvider.getDefaultSession(), c, keyName);
		
		else if (session instanceof NAESession)
			return ((NAESession) session).getConnectionImpl(c, keyName);

		else
			return  ((KMIPSession) session).getConnectionImpl(c, keyName);
	}
    
    final static Connection getFirstConnection(NAESessionInterface session) throws IOException,
    XMLException {
    		  Connection connection = null;
		  if (session == null)
			  return getFirstConnection(DalberexProvider.getDefaultSession());
		  else
			  synchronized (session) {
				  connection = session.getFirstConnectionImpl();
				  if(session instanceof KMIPSession)
					  KMIPBatch.addToMap(((KMIPSession) session),connection);
			}
		  return connection;
	}
    
    public static void freeConnectionImpl(NAESessionInterface session, Connection c, boolean isBad)
            throws IOException {
    	logger.entry(new Object[]{"freeConnectionImpl", c, session, Boolean.valueOf(isBad)});
    	// A non-null session plays no part in freeing; only the connection and isBad reach the
    	// balancer.
    	if (session != null)
    		freeConnectionImpl(c, isBad);
    	else{
    		try {
                // The recursive call reaches the non-null branch with the default session. Its
                // XMLException is rethrown as an IOException carrying only the message, so callers
                // need to handle only IOException.
                NAESessionBase.freeConnectionImpl(DalberexProvider.getDefaultSession(), c, isBad);
            } catch (XMLException e) {
                logger.error("Connection error. {}", e);
                throw new IOException(e.getMessage());
            }             		
    	}
    }

    
    public static void freeConnectionImpl(Connection c, boolean isBad)
            throws IOException {
    	logger.entry(new Object[]{"freeConnectionImpl two arg"});
        // isBad is passed to the balancer unchanged.
        RoundRobinBalancer.free(c, isBad);
    }


    /**
     * Check that FIPS library is initialized
     * 
     * @return true if initialized, false otherwise
     */
    public synchronized boolean isFipsInit() {
        return fipsInitialized;
    }

    /**
     * Set that FIPS library is initialized
     */
    synchronized public void fipsInit() {
        fipsInitialized = true;
    }

    /**
     * HMAC variant: the NAEHMac and key name are both passed to the session's matching
     * getConnectionImpl, including on the default-session path.
     */
    public static Connection getConnection(NAESessionInterface session, NAEHMac naehMac, String keyName) throws IOException,
            XMLException {
        if (session == null)
            return getConnection(DalberexProvider.getDefaultSession(), naehMac,keyName);
        else if (session instanceof NAESession)
            return ((NAESession) session).getConnectionImpl(naehMac,keyName);
        else
            return ((KMIPSession) session).getConnectionImpl(naehMac, keyName);
    }

    public static Connection getConnection(NAESessionInterface session, NAEHMac naehMac) throws IOException,
    XMLException {
        if (session == null)
            return getConnection(DalberexProvider.getDefaultSession(), naehMac);
        else if (session instanceof NAESession)
            return ((NAESession) session).getConnectionImpl(naehMac);
        else
            return ((KMIPSession) session).getConnectionImpl(naehMac);
    }

}
