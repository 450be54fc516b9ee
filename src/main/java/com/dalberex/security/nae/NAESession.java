package com.dalberex.security.nae;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.fips.FipsException;
import com.dalberex.internal.fips.FipsUtility;
import com.dalberex.internal.session.Connection;
import com.dalberex.internal.session.LoadBalancerFactory;
import com.dalberex.internal.session.Session;
import com.dalberex.internal.xml.XMLException;

import java.io.IOException;
import java.security.Key;
import java.security.Security;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Session to the NAE Server. Also gives access to the local key cache.
 */
@SuppressWarnings("restriction")
public class NAESession extends Session implements NAESessionInterface {

    static {
        // Loading this class registers DalberexProvider once per JVM, and only if no provider of
        // that name is already installed.
        if (null == Security.getProvider("DalberexProvider")) {
            Security.addProvider(new DalberexProvider());
        }
    }

    private static final Logger logger = LogManager.getLogger(NAESession.class);
    
    /**
     * One LocalKey is shared by every session in the JVM and created lazily. Callers rebind it
     * with setSession(this), so it refers to the session that used it last.
     */
    private static transient LocalKey localKey = null;

    private transient String userName = null;

    private transient PassphraseScrambler passphraseHolder = null;

    private transient NAEKeyCachePassphrase passphraseCallback = null;

    /**
     * Shared by all sessions. Closing any session while this is set finalizes the native FIPS
     * library and clears the flag for every session.
     */
    private static transient boolean fipsInitialized = false;
    
    private transient String cryptoMessage = null;
    
    /**
     * This is a synchronized map, but setMaks replaces it with whatever map the caller passes.
     */
    private transient Map<String, Integer> keyToDeviceIPMapping = Collections.synchronizedMap(new HashMap<String, Integer>());

    /**
     * Get LocalKey object for a session. Can return null
     * 
     * @return the shared LocalKey instance
     */
    public static LocalKey getLocalKey() {
        return localKey;
    }
    
    /**
     * Clean P and Q cache from memory
     */
    public void forceCleanUpPCache() {
    	if (localKey != null)
        	localKey.forceCleanupFromMemory();    	
    }

    /**
     * Looks up key info in the persistent cache.
     * 
     * @param key
     * @return key info, null if the key cache is disabled
     */
    public NAEKey getKeyInfoFromPCache(NAEKey key) {
        // The lookup is skipped only when both the s_ and a_ cache settings are disabled; either
        // one enabled lets it proceed.
        if (Config.s_keyCacheEnabled == Config.KEY_CACHE_DISABLED
                && Config.a_keyCacheEnabled == Config.KEY_CACHE_DISABLED)
            return null;
        if (localKey == null) {
            logger.debug("getKeyInfoFromPCache(): Localkey instance not present, creating new");
            localKey = new LocalKey();
        }
        if (localKey != null)
            localKey.setSession(this);
        return localKey.getKeyInfoFromPCache(key, userName);
    }
    
    /**
     * Creates a new session.
     * 
     * @param clientCert
     * @return instance of the NAESession class
     * @throws NAEException
     */
    public static NAESession getSession(NAEClientCertificate clientCert) throws NAEException {
        try {
            // Any failure, including in load balancer creation, is rethrown as NAEException.
            return new NAESession(null, null, clientCert);
        } catch (Exception e) {
            logger.error("Cannot get NAE session. {}", e);
            throw new NAEException(e);
        }
    }

    /**
     * Creates a new session.
     * 
     * @param userName
     * @param password
     * @return instance of the NAESession class
     * @throws NAEException
     */
    public static NAESession getSession(String userName, String password) throws NAEException {
        try {
            // If either userName or password is null, both are dropped and a session without
            // credentials is created.
            if (userName != null && password != null)
                return new NAESession(userName, password.toCharArray());
            else
                return new NAESession();
        } catch (Exception e) {
            logger.error("Cannot get NAE session. {}", e);
            throw new NAEException(e);
        }
    }

    /**
     * Creates a new session.
     * 
     * @param userName
     * @param password
     * @return instance of the NAESession class
     * @throws NAEException
     */
    public static NAESession getSession(String userName, char[] password) throws NAEException {
        try {
            return new NAESession(userName, password);
        } catch (Exception e) {
            logger.error("Cannot get NAE session. {}", e);
            throw new NAEException(e);
        }
    }

    /**
     * Creates a new session.
     * 
     * @param userName
     * @param password
     * @param clientCert
     * @return instance of the NAESession class
     * @throws NAEException
     */
    public static NAESession getSession(String userName, String password, NAEClientCertificate clientCert)
            throws NAEException {
        try {
            // If either credential is null, only the client certificate is used.
            if (userName != null && password != null)
                return new NAESession(userName, password.toCharArray(), clientCert);
            else
                return new NAESession(null, null, clientCert);

        } catch (Exception e) {
            logger.error("Cannot get NAE session. {}", e);
            throw new NAEException(e);
        }
    }

    /**
     * Creates a new session.
     * 
     * @param userName
     * @param password
     * @param clientCert
     * @return instance of the NAESession class
     * @throws NAEException
     */
    public static NAESession getSession(String userName, char[] password, NAEClientCertificate clientCert)
            throws NAEException {
        try {
            return new NAESession(userName, password, clientCert);

        } catch (Exception e) {
            logger.error("Cannot get NAE session. {}", e);
            throw new NAEException(e);
        }
    }

    /**
     * Creates a new session. Opens local keys with
     * given passphrase
     * 
     * @param userName
     * @param password
     * @param passphrase
     * @return instance of the NAESession class
     * @throws NAEException
     */
    public static NAESession getSession(String userName, char[] password, char[] passphrase) throws NAEException {
        try {
            return new NAESession(userName, password, passphrase);
        } catch (Exception e) {
            logger.error("Cannot get NAE session. {}", e);
            throw new NAEException(e);
        }
    }

    public static NAESession getSession(String userName, char[] password, NAEClientCertificate clientCert,
            char[] passphrase) throws NAEException {
        try {
            return new NAESession(userName, password, clientCert, passphrase);
        } catch (Exception e) {
            logger.error("Cannot get NAE session. {}", e);
            throw new NAEException(e);
        }
    }

    /**
     * Creates a new session. Opens local keys with the
     * passphrase supplied by the callback
     * 
     * @param userName
     * @param password
     * @param passphraseCallback
     * @return instance of the NAESession class
     * @throws NAEException
     */
    public static NAESession getSession(String userName, char[] password, NAEKeyCachePassphrase passphraseCallback)
            throws NAEException {
        try {
            return new NAESession(userName, password, passphraseCallback);
        } catch (Exception e) {
            logger.error("Cannot get NAE session. {}", e);
            throw new NAEException(e);
        }
    }

    public static NAESession getSession(String userName, char[] password, NAEClientCertificate clientCert,
            NAEKeyCachePassphrase passphraseCallback) throws NAEException {
        try {
            return new NAESession(userName, password, clientCert, passphraseCallback);
        } catch (Exception e) {
            logger.error("Cannot get NAE session. {}", e);
            throw new NAEException(e);
        }
    }

    /**
     * Constructor with passphraseCallback
     * 
     * @param userName
     * @param password
     * @param passphraseCallback
     * @throws IOException
     * @throws XMLException
     */
    NAESession(String userName, char[] password, NAEKeyCachePassphrase passphraseCallback) throws IOException,
            XMLException {
        super(LoadBalancerFactory.createLoadBalancer(), userName, password);
        this.passphraseCallback = passphraseCallback;
        this.userName = userName;
    }

    /**
     * Constructor with passphraseCallback and mutual authentication
     * 
     * @param userName
     * @param password
     * @param clientCert
     * @param passphraseCallback 
     * @throws IOException
     * @throws XMLException
     */
    NAESession(String userName, char[] password, NAEClientCertificate clientCert, 
            NAEKeyCachePassphrase passphraseCallback) throws IOException, XMLException {
        // clientCert is dereferenced here, so a null certificate fails construction.
        super(LoadBalancerFactory.createLoadBalancer(LoadBalancerFactory.BalancerType.XML, 
                clientCert.getAlias(), clientCert.getPassword()), userName, password);
        this.passphraseCallback = passphraseCallback;
        this.userName = userName;
    }
    
    /**
     * Constructor. With passphrase
     * 
     * @param userName
     * @param password
     * @param phrase
     * @throws IOException
     * @throws XMLException
     */
    NAESession(String userName, char[] password, char[] phrase) throws IOException, XMLException {
        super(LoadBalancerFactory.createLoadBalancer(), userName, password);
        // A null or empty phrase stores no passphrase, so getPassphrase returns null, because this
        // constructor sets no callback.
        if (phrase == null || phrase.length == 0)
            passphraseHolder = null;
        else
            passphraseHolder = new PassphraseScrambler(phrase);
        this.userName = userName;
    }
    
    /**
     * Constructor. With passphrase and mutual authentication.
     * 
     * @param userName
     * @param password
     * @param clientCert
     * @param phrase
     * @throws IOException
     * @throws XMLException
     */
    NAESession(String userName, char[] password, NAEClientCertificate clientCert, 
            char[] phrase) throws IOException, XMLException {
        super(LoadBalancerFactory.createLoadBalancer(LoadBalancerFactory.BalancerType.XML, clientCert.getAlias(), 
        		clientCert.getPassword()), userName, password);
        if (phrase == null || phrase.length == 0) 
            passphraseHolder = null;
        else
            passphraseHolder = new PassphraseScrambler(phrase);
        this.userName = userName;
    }

    /**
     * Constructor. No passphrase for offline crypto
     * 
     * @param userName
     * @param password
     * @throws IOException
     * @throws XMLException
     */
    NAESession(String userName, char[] password) throws IOException, XMLException {
        super(LoadBalancerFactory.createLoadBalancer(), userName, password);
        this.userName = userName;
    }

    /**
     * Constructor. Mutual auth. No passphrase for offline crypto
     * 
     * @param userName
     * @param password
     * @param clientCert
     * @throws IOException
     * @throws XMLException
     */
    NAESession(String userName, char[] password, NAEClientCertificate clientCert) throws IOException, XMLException {
        super(LoadBalancerFactory.createLoadBalancer(LoadBalancerFactory.BalancerType.XML, clientCert.getAlias(),
                clientCert.getPassword()), userName, password);
        this.userName = userName;

    }
    
    /**
     * Constructor without user and password credentials
     * 
     * @throws IOException
     * @throws XMLException
     */
    NAESession() throws IOException, XMLException {
        // userName stays null, so key cache lookups run with a null user.
        super(LoadBalancerFactory.createLoadBalancer());
  
    }


    /**
     * Print key info from persistent cache
     *
     */
    public void printPersistentCache() {
        LocalKey.printPersistentCache(userName, getPassphrase());
    }
    
    /**
     * Returns the locally cached java.security.Key for the given key.
     *
     * @param key
     * @return java.security.key, null if the key cache is disabled
     */
    public Key getLocalKey(NAEKey key) {
        if (Config.s_keyCacheEnabled == Config.KEY_CACHE_DISABLED
                && Config.a_keyCacheEnabled == Config.KEY_CACHE_DISABLED)
            return null;
        if (localKey == null) {
           localKey = new LocalKey();
        }
        if (localKey != null)
            localKey.setSession(this);
        return localKey.getKey(key, userName);
    }
    

    /**
     * Returns the locally cached default IV of a key.
     * @param keyName
     *
     * @return byte [] default IV
     */
    public byte[] getLocalDefaultIV(String keyName) {
        // Unlike the lookups above, this does not check the cache settings or call setSession.
        if (localKey == null) {
            localKey = new LocalKey();
        }
        return localKey.getDefaultIV(keyName);
    }

    /**
     * Stores key data in the local key cache.
     *
     * @param key
     * @param keyData
     * @param allVersion
     */
    public void cacheLocalKey(NAEKey key, KeyExportData[] keyData, boolean allVersion) {
    	  if (localKey == null) {
    		  localKey = new LocalKey();
    	   }
    	  // The cache is filled regardless of the cache settings, and entries are keyed with this
    	  // session's userName, which may be null.
    	  localKey.cacheKey(key, keyData, userName, allVersion);
    }
    
    /**
     * Writes the cached key to the persistent cache.
     * @param key
     */
    public void writeToDisk(NAEKey key) {
    	if (localKey == null)
     	   localKey = new LocalKey();
     	localKey.writeToDisk(key, userName);
    }

    /**
     * Get passphrase for opening local encrypted keys.
     * 
     * @return passphrase, null if not configured
     */
    public char[] getPassphrase() {
        // A stored passphrase takes precedence over the callback. The callback is asked on every
        // call, and null is returned when neither is set.
        if (passphraseHolder == null) {
            if (passphraseCallback == null) {
                return null;
            } else {
                return passphraseCallback.getPassphrase(this);
            }
        } else
            return passphraseHolder.decode();
    }

    /**
     * @param message
     *            - explained below
     *            
     * Records an application specific event on the NAE server.
     * 
     * @throws NAEException if the message is empty or the request fails
     */
    public void logEvent(String message) throws NAEException {
        // An empty message is rejected before any connection is taken.
        if (message == null || message.length() == 0) {
        	throw new NAEException("Log message is empty.");
        }
        Connection conn = null;
        long requestID = 0;
        try {
            conn = resolveConnection(this);
            requestID = conn.nextRequestID();
            // The message text is Base64-encoded before it is put into the request.
            String m = Base64.encodeBytes(DalberexProvider.toByteArray(message));
            XMLRequest.writeRecordEventRequest(conn, requestID, m, conn.getVersionString(), conn
                    .getVersionPerRequest());
        } catch (Exception e) {
            logger.error("Could not write record event request. {}", e);
            conn.close();
            try {
                NAESessionBase.freeConnectionImpl(this, conn, true);
            } catch (IOException e1) {
            }
            NAEException.throwChainedException("Could not write record event request", e);
        }
        try {
            RecordEventResponseProcessor processor = new RecordEventResponseProcessor();
            processor.processResponse(conn, Long.toString(requestID));
            logger.info("[{}] [-] [{}] [{}] [op={}] [{}] {}", new Object[] { conn.getLogString(),
                    getUser(), new Long(requestID),"RecordEvent", message, "Success"});
        } catch (Exception e) {
            logger.error("Read error. {}", e);
            conn.close();
            try {
                NAESessionBase.freeConnectionImpl(this, conn, true);
            } catch (IOException e1) {
            }
            NAEException.throwChainedException(e);
        }
        try {
            // The connection is returned as good only after the response has been processed.
            NAESessionBase.freeConnectionImpl(this, conn, false);
        } catch (IOException e) {
            throw new NAEException(e);
        }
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
     * @param message
     *            - explained below
     *            
     * Sets a message required by the application.
     * Messages longer than 1024 characters are rejected.
     * 
     * @throws NAEException if the message is empty or too long
     */
    @Deprecated
    public void setCryptoMessage(String message) throws NAEException {
    	 if (message == null || message.length() == 0) {
         	throw new NAEException("Crypto message is empty.");
         }
    	 // The length check is inclusive: a message of exactly 1024 chars is accepted.
    	 if (message.length() > 1024) {
    		throw new NAEException("Crypto message is too long.");
    	 }
    	 this.cryptoMessage = message;
    }
    
    
    /** 
    * @return Crypto Message for this NAE Session
    **/
    @Deprecated
    public String getCryptoMessage() {
    	return this.cryptoMessage;
    }
    
    
    /**
     * Finalizes the FIPS library if initialized and closes session 
     */
    synchronized public void closeSession() {
    	// The flag is cleared only if finalizing succeeds. If finalizing throws,
    	// super.closeSession is not reached and the session stays open.
    	if (fipsInitialized) {
        	try {
        		FipsUtility.nativeFinalize();
        		fipsInitialized = false;
            } catch (FipsException e) {
                logger.error("Cannot finalize the FIPS library. {}", e);
                throw new NAEException(e);
            }
    	}
    	super.closeSession();
    }

    
    @Override
    public boolean isClosed() {
        return super.isClosed();
    }

    @Override
    public void validate() {
        super.validate();
    }

    /**
     * Returns a connection of the given session, or of the default session if null
     * 
     * @param session
     * @return connection
     * @throws IOException
     * @throws XMLException
     */
    static final Connection resolveConnection(NAESession session) throws IOException, XMLException {
    	// A null session resolves to the default session through one recursive call.
    	if(session != null)
    		return session.getConnectionImpl();
        return resolveConnection((NAESession) DalberexProvider.getDefaultSession());
    }
    
    /**
     * Frees a connection of the given session, or of the default session if null
     * @param session
     * @param c
     * @param isBad
     * @throws IOException
     */
    public void freeSessionConnectionImpl(NAESessionInterface session, Connection c, boolean isBad)
            throws IOException {
    	// The session argument is only tested for null. A non-null session frees through this
    	// session's pool rather than the given one.
    	if(session != null){
    		freeConnectionImpl(c, isBad);
    	}else{
    		try {
                NAESessionBase.freeConnectionImpl(DalberexProvider.getDefaultSession(), c, isBad);
            } catch (XMLException e) {
                logger.error("Connection error. {}", e);
                throw new IOException();
            }    		
    	}
    }
    
    /**
     * Returns true if key cache enabled
     * @return true if key cache enabled
     */
    public static boolean isLocalCrypto(){
    	// True when either setting is KEY_CACHE_ENABLED or KEY_CACHE_ENABLED_TCP_OK.
    	if(Config.a_keyCacheEnabled != Config.KEY_CACHE_ENABLED
    			&& Config.a_keyCacheEnabled != Config.KEY_CACHE_ENABLED_TCP_OK
    			&& Config.s_keyCacheEnabled != Config.KEY_CACHE_ENABLED
    			&& Config.s_keyCacheEnabled != Config.KEY_CACHE_ENABLED_TCP_OK)
    		return false;
    	else
    		return true;
    }
    
    /**
     * Returns key cache expiry
     * @return key cache expiry
     */
    public static long getKeyCacheExpiry(){
    	return Config.s_keyCacheExpiry;
    }
    
    /**
     * Returns the live map, so callers' changes affect this session.
     */
    public Map<String, Integer> getMaks() {
		return keyToDeviceIPMapping;
	}
    
	public void setMaks(Map<String, Integer> keyToDeviceIPMapping) {
		this.keyToDeviceIPMapping = keyToDeviceIPMapping;
	}
    
    /**
     * Keeps the passphrase XOR-scrambled in memory.
     */
    private final class PassphraseScrambler {
        /**
         * One int per passphrase char, XORed with the table entry at index i modulo the table
         * length. For example, with 20 chars, positions 16 to 19 reuse entries 0 to 3.
         */
        private int scrambled[];

        private byte[] xorKey = { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b,
                0x0c, 0x0d, 0x0e, 0x0f, 0x10 };

        PassphraseScrambler(char[] passphrase) {
            int len = passphrase.length;
            scrambled = new int[len];
            for (int i = 0; i < len; i++) {
                scrambled[i] = ((int) passphrase[i]) ^ xorKey[i % xorKey.length];
            }
        }

        /**
         * Applying the same XOR restores the chars. Each call returns a new array.
         */
        private char[] decode() {
            int len = scrambled.length;
            char[] phrase = new char[len];
            for (int i = 0; i < len; i++) {
                phrase[i] = (char) (scrambled[i] ^ xorKey[i % xorKey.length]);
            }
            return phrase;
        }
    }
    
    
    /**
     * Returns key in KeyExportData [] from cache
     * @param naeKey
     * @param allVersion
     * @return key data, null if key cache disabled
     */
    protected KeyExportData[] getKeyFromCache(NAEKey naeKey, boolean allVersion){
    	if (!isLocalCrypto() )
            return null;
        if (localKey == null) {
           localKey = new LocalKey();
        }
        if (localKey != null)
            localKey.setSession(this);
        return localKey.getKeyExportData(naeKey, userName, allVersion);
    }

    /**
     * Returns key in KeyExportData [] from persistent disk cache
     * @param naeKey
     * @param allVersion
     * @return key data, null if neither key cache nor persistent cache is enabled
     */
    protected KeyExportData[] getKeyFromDisk(NAEKey naeKey, boolean allVersion){
    	// A disk lookup proceeds if either the key cache or the persistent cache is enabled.
    	if (!isLocalCrypto() && !Config.s_persistCacheEnabled)
            return null;
        if (localKey == null) {
           localKey = new LocalKey();
        }
        if (localKey != null)
            localKey.setSession(this);
        return localKey.getExportDataDisk(naeKey,allVersion, userName);
    }
    
}
