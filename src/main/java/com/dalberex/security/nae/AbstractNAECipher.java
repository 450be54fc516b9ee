/*
 * Encrypts, decrypts and wraps keys as a JCE CipherSpi. It works either remotely, by streaming
 * data to a key server over a session connection, or locally, with cached key material and a
 * standard Cipher from the configured JCE provider when key caching is on for the key's type.
 * engineInit checks the mode, the key type and the usage policy, then either builds the remote
 * request state or leaves setup to the first update or doFinal. Remote calls share a 4096-byte
 * send buffer, byte counters and header flags, which resetConnectionState clears. Locally produced
 * ciphertext of versioned keys carries a 3-byte version header.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.cache.ConcurrentEncryptingHashMap;
import com.dalberex.internal.cache.NAECachedKey;
import com.dalberex.internal.config.Config;
import com.dalberex.internal.fips.FipsException;
import com.dalberex.internal.fips.FipsUtility;
import com.dalberex.internal.session.AbstractLoadBalancer;
import com.dalberex.internal.session.Connection;
import com.dalberex.internal.session.Session;
import com.dalberex.internal.xml.InvalidServerResponseException;
import com.dalberex.internal.xml.XMLException;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every engine method reads and changes the fields below without locking, so one instance serves
 * one sequence of init, update and doFinal calls at a time. Subclasses decide how remote state is
 * built (initCipherState), how it is cleared (resetCipher) and which sizes a mode accepts
 * (isOpmodeSupported).
 */
public abstract class AbstractNAECipher extends CipherSpi {
	
    /**
     * -1 means engineInit has not yet accepted a mode. A later init with a different mode compares
     * against this value and clears localInit, so the local cipher is set up again for the new
     * direction.
     */
    protected int _opmode = -1;
    /**
     * Null until engineInit accepts an NAEKey. Session lookups throughout the class use this key
     * when it is non-null and fall back to chainedOps otherwise.
     */
    protected NAEKey _key;
    /**
     * Set when the init key is a ChainedOperations. The operation list then comes from it, IV and
     * parameters read as null, and requests are never batched.
     */
    private ChainedOperations chainedOps;
    /**
     * IV sent to the server. It takes part in equals and in the hash key, so ciphers that differ
     * only by IV are not treated as the same request by setupConnection.
     */
    private byte[] iv = null;
    /**
     * Hex text of iv as bytes. sendHeaderIfNeeded builds it only while it is null, so whoever
     * replaces iv must also reset this through set_hexiv or setHexIv, or the old value is sent.
     */
    private byte[] hexIv = null;
    private byte[] dbColumnIdBytes = null;
    private String dbColumnId = null;
    /**
     * Cached hashCode result. It is computed only on the remote init paths (engineInit without key
     * caching, and initRemoteCipher), so it stays 0 for a cipher that has only run locally.
     */
    private int hashCodeCache = 0;
    private SecureRandom random;
    private AlgorithmParameters algParams;
    private AlgorithmParameterSpec paramSpec;
    /**
     * True once a crypto request header has been written and acknowledged on the current
     * connection. While it stays true, sendHeaderIfNeeded only opens a new data element.
     */
    private boolean headerSent = false;
    /**
     * Set after each completed data block. The next operation on a connection that already carries
     * a header must open a new data element before it sends bytes.
     */
    private boolean needDataStart = false;
    /**
     * True while the connection is in batch mode. resetConnectionState then keeps headerSent,
     * because the header already on the wire still applies to the next operation.
     */
    private boolean sendingBatched = false;
    /**
     * Holds one of the shared encryptOp, decryptOp or wrapOp instances and is compared by
     * reference.
     */
    private CryptoOperation operation;
    /**
     * True only for encryption with a key whose _encryptAll is set. Output then holds one
     * ciphertext per active key version, and reads go through the encrypt-all parsers.
     */
    private boolean encryptAll = false;
    /**
     * Set once data has gone through engineUpdate or remoteUpdate. remoteDoFinal then streams the
     * remainder instead of sending a one-shot request.
     */
    private boolean updated = false;
    private AlgorithmElement algorithm;
    private Connection connection;
    // Buffers send through the encryption
    private byte[] sendBuffer = new byte[4096];
    // Buffer to hold encrypt all data if buffer val is provided by user is less then the avalable data
    private byte[] encryptAllBuf;
    /**
     * Number of bytes waiting in sendBuffer. remoteUpdate leaves it below 4096, and remoteDoFinal
     * sends whatever remains with the closing data element.
     */
    private int sendBufferCount = 0;
    /**
     * Together with receivedBytes this gives flow control: remoteUpdate keeps reading server
     * output while more than 8192 sent bytes are unanswered and output space remains.
     */
    private long sentBytes = 0;
    private long receivedBytes;
    /**
     * Describes the remote request: mode, key, chained operations, column id, algorithm, IV and
     * tweak. It is built together with the hash code on the remote init paths.
     */
    private HashKey hashKey;
    
	/**
	 * Non-null means the local path is active. engineUpdate and engineDoFinal check it first and
	 * go to the server otherwise, and engineGetOutputSize can only answer through it.
	 */
	protected Cipher localCipher = null;
	/**
	 * The local cipher has been initialised with key material for the current direction.
	 * updateLocalInit marks that the decrypt setup in engineUpdate has already run for this
	 * operation.
	 */
	protected boolean localInit = false;
	protected boolean updateLocalInit = false;
	/**
	 * Makes sure the version header goes in front of only the first encrypted block. engineUpdate
	 * sets it and doFinal clears it for the next operation.
	 */
	private boolean headerWritten = false;
	/**
	 * True once a version header has been stripped from the input of the current decryption.
	 */
	private boolean headerRead = false;
	/**
	 * Records that decrypt input began with a version header, so a later call that has not read
	 * one still strips three bytes.
	 */
	private boolean versionedKey = false;
	/**
	 * Set when engineInit sees the same key again. The local paths then keep key material already
	 * fetched, and doHandleLocalEncryptAll skips zero padding. Nothing in this class clears it.
	 */
	private boolean sameKey = false;
	/**
	 * Key material from the session's local key cache. The JCE cipher uses it directly, and in
	 * FIPS mode the FIPS utility uses its raw encoded bytes.
	 */
	private Key localKeyMaterial = null;
	protected NAESession session = null;
	protected FipsUtility fu = null;
	/**
	 * Size of the header put in front of locally produced ciphertext of versioned keys: one marker
	 * byte, then two bytes holding the version shifted left by four bits.
	 */
	protected final static int VERSIONED_HEADER_SIZE = 3;
	
    /**
     * Whether initLocalCipher has run for the current operation. engineInit (three-argument form)
     * and engineDoFinal clear it, so the next operation rebuilds the local cipher.
     */
    private boolean initialized = false;

	
	/**
	 * Shared singletons, so operation checks can use == throughout the class.
	 */
	private static final CryptoOperation encryptOp = new CryptoOperation("ENCRYPT");
    private static final CryptoOperation decryptOp = new CryptoOperation("DECRYPT");
    private static final CryptoOperation wrapOp = new CryptoOperation("WRAP");
    
    private static final Logger logger = LogManager.getLogger(AbstractNAECipher.class);
    
    /**
     * Optional message sent ahead of the final data. When it is unset, getCipherMessage asks the
     * session instead.
     */
    private String cipherMessage = null;
    
    /**
     * One policy enforcer shared by every instance. It holds per-key-name usage data loaded from
     * the server.
     */
    private static final NAEPolicyEnforcer policyEnforcer = new NAEPolicyEnforcer();
    /**
     * Makes initLocalCipher build the remote state only once after it finds that the key cannot be
     * used locally. engineInit clears it.
     */
    private boolean remoteFallback = false;
    /**
     * Used in place of a null input, so later copies and length reads need no null checks.
     */
    private static byte[] emptyBytes = new byte[0];
    
    // Separate Indicator to switch during remote init
    private boolean remoteInit = false;
    
    /**
     * Both tweak fields are joined into the hash key as tweakAlgorithm + tweakData; with neither
     * set, the joined text is "nullnull". doOneShot clears the IV for inputs under 56 bytes when
     * tweakData is set.
     */
    private String tweakData = null;
    private String tweakAlgorithm = null;
    
    public String get_TweakData() {
		return tweakData;
	}

	public void set_TweakData(String _TweakData) {
		this.tweakData = _TweakData;
	}

	public String get_TweakAlgorithm() {
		return tweakAlgorithm;
	}

	public void set_TweakAlgorithm(String _TweakAlgorithm) {
		this.tweakAlgorithm = _TweakAlgorithm;
	}

	/**
	 * Returns the message set explicitly, or else the crypto message of the session behind _key,
	 * or behind chainedOps when there is no key. doOneShot and remoteDoFinal write any non-null
	 * result before the final data.
	 */
	public String getCipherMessage() {
		if(cipherMessage == null)
		{
			NAESessionInterface session ;

			if(_key == null)
			{
				session = chainedOps.getSession();
			}
			else
			{
				session = _key.getSession();
			}

			return session.getCryptoMessage();
		}

		return cipherMessage;
	}

	protected ChainedOperations get_chainedOperations() {
		return chainedOps;
	}

	protected void set_chainedOperations(ChainedOperations _chainedOperations) {
		this.chainedOps = _chainedOperations;
	}

	protected byte[] get_iv() {
		return iv;
	}

	protected void set_iv(byte[] _iv) {
		this.iv = _iv;
	}

	protected byte[] get_dbColumnIdBytes() {
		return dbColumnIdBytes;
	}

	protected void set_dbColumnIdBytes(byte[] _dbColumnIdBytes) {
		this.dbColumnIdBytes = _dbColumnIdBytes;
	}

	protected String get_dbColumnId() {
		return dbColumnId;
	}

	protected void set_dbColumnId(String _dbColumnId) {
		this.dbColumnId = _dbColumnId;
	}

	protected CryptoOperation get_opName() {
		return operation;
	}

	protected void set_opName(CryptoOperation _opName) {
		this.operation = _opName;
	}

	protected boolean is_encryptAll() {
		return encryptAll;
	}

	protected void set_encryptAll(boolean _encryptAll) {
		this.encryptAll = _encryptAll;
	}

	protected AlgorithmElement get_algName() {
		return algorithm;
	}

	protected void set_algName(AlgorithmElement _algName) {
		this.algorithm = _algName;
	}

	/**
	 * Reports whether getOperations has built an encrypt-all request on this instance. Only
	 * getOperations and the setter below change it.
	 */
	protected boolean isEncryptAllHeader() {
		return encryptAllHeader;
	}

	protected void setEncryptAllHeader(boolean encryptAllHeader) {
		this.encryptAllHeader = encryptAllHeader;
	}

	protected byte[] get_hexiv() {
		return hexIv;
	}

	protected void set_hexiv(byte[] _hexiv) {
		this.hexIv = _hexiv;
	}

	public void setCipherMessage(String cipherMessage) {
		this.cipherMessage = cipherMessage;
	}

	/**
	 * Package-private, so only subclasses in this package create instances. The algorithm fixed
	 * here feeds equals, hashing and the name of the local cipher.
	 */
	AbstractNAECipher(AlgorithmElement algName)
    {
    	algorithm = algName;
    }

	/*
	 * Wrap is done by the server: the key is wrapped with the public key held in _key.
	 */
	protected byte[] engineWrap(Key keyToBeWrapped)
	{

		// The parameters given at init must be an NAEParameterSpec that carries the session. Any
		// other spec fails this cast before any network work starts.
		NAESession session = (NAESession)((NAEParameterSpec)paramSpec).session;
		Connection conn;
		KeyName keyName = ((NAEKey)keyToBeWrapped).getKeyName();

		if (!(_key instanceof NAEPublicKey))
		{
			logger.error("Wrapping key must be an NAEPublic Key");
			throw new NAEException("Wrapping key must be an NAEPublic Key");
		}

		try
		{
			// With a cluster synchronization delay configured, the connection is looked up by the
			// name of the key being wrapped; otherwise any session connection is used.
			if (Config.s_clusterSynchronizationDelay != 0)
			{
				conn = NAESessionBase.getConnectionForKey(session, keyName.getName());
			}
			else
			{
				conn = NAESessionBase.getConnection(session);
			}
		}
		catch (Exception e)
		{
			throw new NAEException(e);
		}

		// The wrapping public key is exported and sent in the request, and the server performs the
		// wrap using the PKCS1 v1.5 name given there.
		byte[] wrapKeyData = _key.export();
		long requestID = conn.nextRequestID();

		try
		{
			XMLRequest.writeKeyWrapRequest(conn, requestID, keyName, "PKCS1v1.5", conn.getVersionString(), conn.getVersionPerRequest(), wrapKeyData);
		}
		catch (IOException e)
		{
			// A failed write closes the connection and hands it back with the failure argument
			// true, as every failure path in this class does. An error while handing it back is
			// ignored so the original cause is reported.
			conn.close();

			try
			{
				NAESessionBase.freeConnectionImpl(session, conn, true);
			}
			catch (IOException ex)
			{
				// nop
			}

			throw new NAEException("Could not write key wrap request", e);
		}

		// Read the response
		try
		{
			// The response is matched to the request ID. The first export entry holds Base64 text,
			// which is decoded after the connection has gone back to the session with the failure
			// argument false.
			KeyExportResponseProcessor processor = new KeyExportResponseProcessor();
			processor.processResponse(conn, Long.toString(requestID));

			logger.info("["+ conn.getLogString() + "] [" + "-" + "] [" + (session != null ? session.getUser() : "") + "] [" + requestID + "] [" + "op=" + "KeyExport" + "] [" + keyName.getName() + "] " + "Success");
			byte[] encoded = processor.keyExportData[0].keyData.getBytes();
			NAESessionBase.freeConnectionImpl(session, conn, false);

			return Base64.decode(encoded, 0, encoded.length);
		}
		catch(Exception e)
		{
			conn.close();
			try
			{
				NAESessionBase.freeConnectionImpl(session, conn, true);
			}
			catch (IOException ex)
			{
				// nop
			}

			throw new NAEException("Could not process key wrap response", e);
		}
	}

	/**
	 * Unwrapping is not offered by this cipher; every call gets UnsupportedOperationException.
	 */
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
    {
        logger.error("KeyUnwrap operation is not supported");
        throw new UnsupportedOperationException("Operation is not supported");
    }

    /**
     * Returns 0 for chained operations, which have no single key. It also returns 0 when the size
     * lookup throws InvalidParameterException, which is logged as a connection error.
     */
    protected int engineGetKeySize(Key key) throws InvalidKeyException
	{
			int keySize = 0;
			logKeyDebugInfo(key);

			if (key instanceof ChainedOperations)
				return 0;
			if (!(key instanceof NAEKey))
			{
				logger.error("This key is not an NAE key");
				throw new InvalidKeyException("This key is not an NAE key");
			}
			try
			{
				keySize = ((NAEKey)key).getKeySize();
			}
			catch (InvalidParameterException ex)
			{
				logger.error("Connection error while getting size"+ ex.getMessage());
			}
			return keySize;			
    }

    /**
     * Logs the key's class and the context class loader chain up to the root. This helps spot a
     * key class loaded by a different loader, a case in which the NAEKey instanceof check fails.
     */
    private void logKeyDebugInfo(Key key) {
    	
    	if (!(key == null) && (logger.isDebugEnabled())) {
    		//detect class-loading context
	        logger.debug("engineGetKeySize : Object Type Recieved: " + key.getClass().getName() + "  | expected key was NAEKey");
	        logger.debug("engineGetKeySize : Class id of NAEKey class: " + key.getClass().hashCode());

	        //print class loader hierarchy
	        ClassLoader loader = Thread.currentThread().getContextClassLoader();
	        boolean init = true;
	        while (loader != null && loader.getParent() != null) {
	          if (init) {
	            logger.debug("ClassLoader : "+loader);
	          }
	          logger.debug("Parent "+loader.getParent());
	          loader = loader.getParent();
	          init = false;
	        }
    	} else {
    		return;
    	}
    
    }
    
    /**
     * setupConnection uses this to decide whether the connection's previous cipher describes the
     * same request, so a batched connection can keep its header. Mode, presence of key, algorithm
     * and column id are compared first, then either the chained operations or the key details, and
     * finally the IV byte by byte.
     */
    public boolean equals(Object o)
    {
        if (o == null) return false;

        if (!(o instanceof AbstractNAECipher)) return false;

        AbstractNAECipher c = (AbstractNAECipher) o;
        if (this == null) return false;

        if (_opmode != c._opmode) return false;
        if (_key == null && c._key != null) return false;
        if (c._key == null && _key != null) return false;
        if (algorithm == null && c.algorithm != null) return false;
        if (c.algorithm == null && algorithm != null) return false;

        if (dbColumnId == null && c.dbColumnId != null) return false;
        if (c.dbColumnId == null && dbColumnId != null) return false;

        // Without a key, the result rests on the chained operations, compared through
        // ChainedOperations.equal.
        if(_key == null)
        {
        	if(chainedOps != null)
        	{
        		if(c.chainedOps == null)
        		{
        			return false;
        		}
        		else if(!chainedOps.equal(c.chainedOps))
        		{
        			return false;
        		}
        	}
        	else
        	{
        		if(c.chainedOps == null)
        		{
        			return false;
        		}
        	}
        }
        else
        {
            // With a key, algorithms are compared through matches and keys through equals; column
            // ids are compared only when the other cipher has one.
            if(c.algorithm != null)
               if(!(c.algorithm.matches(algorithm))) return false;

            if(c._key != null)
               if(!(c._key.equals(_key))) return false;

            if(c.dbColumnId != null && !(c.dbColumnId.equals(dbColumnId))) return false;
        }
        // IVs must both be null, or have the same length and the same bytes.
        if(iv != null)
        {
        	if(c.iv == null) return false;

        	if(iv.length != c.iv.length) return false;

            for(int i = 0; i < iv.length; i++)
            {
            	if(iv[i] != c.iv[i]) return false;
            }
        }
        else
        {
        	if(c.iv != null) return false;
        }

        return true;
    }

    /**
     * Returns the value cached at init, which stays consistent with the hash key built at the same
     * moment.
     */
    public int hashCode()
    {
        return hashCodeCache;
    }
    public HashKey hashKey()
    {
        return hashKey;
    }

    /**
     * Chained operations expose no IV. Otherwise a copy is returned, so callers cannot change the
     * IV that will be sent.
     */
    protected byte[] engineGetIV()
    {
    	if(chainedOps != null) return null;

	    return (iv == null) ? null : iv.clone();
    }

    /**
     * Null for chained operations.
     */
    protected AlgorithmParameters engineGetParameters()
    {
    	if(chainedOps != null) return null;
        return algParams;
    }

    /**
     * Only a local JCE cipher can size output; without one this throws. Buffer sizing in
     * engineUpdate, engineDoFinal, remoteDoFinal and doFinalBulk depends on it.
     */
    protected int engineGetOutputSize(int inputLen)
    {
    	logger.debug("engineGetOutputSize::::::::::::::: "+ inputLen);
    	if(localCipher != null)
    	{
    		return localCipher.getOutputSize(inputLen);
    	}
        throw new UnsupportedOperationException("Operation not supported");
    }

    
  
    /**
     * Subclasses build their remote request state here. engineInit calls it directly when key
     * caching is off, and initRemoteCipher calls it when a cached-key cipher has to use the
     * server.
     */
    abstract void initCipherState(int opmode, Key key, AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException, InvalidKeyException;

    /**
     * Takes a connection from the session of chainedOps or _key and prepares it with
     * setupConnection. An IOException there clears state, drops the connection and loops for
     * another one with no retry limit; any other exception propagates.
     */
    private void ensureConnection() throws IOException, XMLException, GeneralSecurityException
    {
        logger.entry();
        do
        {
            if(chainedOps != null)
            {
                connection = NAESessionBase.getConnectionForCipher(chainedOps.getSession(), this);
            }
            else
            {
            	// With a cluster synchronization delay configured, the connection is tied to the
            	// key name, as in engineWrap.
            	if (Config.s_clusterSynchronizationDelay != 0)
            	{
            		connection = NAESessionBase.getConnectionForCipherKey(_key.getSession(), this, describeKey(_key));
            	}
            	else
            	{
            		connection = NAESessionBase.getConnectionForCipher(_key.getSession(), this);
            	}
            }

            try
            {
                setupConnection();
            }
            catch(IOException ioe)
            {
                logger.warn("Failed to get NAE Connection, retrying: {}" , ioe);
                resetConnectionState();
                closeConnection();
            }
        } while(connection == null);
        logger.exit();

    }
    
    /**
     * Runs whenever a connection is dropped or an operation completes. The header flag survives
     * only in batch mode, because a batched connection keeps its header on the wire. Counters and
     * buffered bytes always restart at 0, and resetCipher lets the subclass clear its own state.
     */
    private void resetConnectionState() {
        logger.entry(new Object[]{"resetConnectionState"});
        
        if(!sendingBatched)
        {
                headerSent = false;
        }
        updated = false;
        sendBufferCount = 0;
        sentBytes = 0;
        receivedBytes = 0;
        resetCipher();
        logger.exit();
    }
    
    abstract void resetCipher();
    
    /**
     * Decides whether this cipher can continue the connection's current batch. A connection
     * already in batch mode is adopted: the header counts as sent, and only a new data start is
     * needed.
     */
    void setupConnection() throws IOException
    {
        logger.entry();

        Object prevCipher = connection.getCipher();
        logger.debug("setupConnection _sendingBatched " + sendingBatched + " _connection.getBatch() " + connection.getBatch());
        if(!sendingBatched && (connection.getBatch()))
        {
            logger.debug("setupConnection set sentHeder to true");                    
            sendingBatched = true;
            headerSent = true;
            needDataStart = true;
        }
        // If the previous cipher is equal and batching, this block is skipped and the existing
        // header serves the new data. Otherwise any open batch is ended first, a fresh header will
        // be needed, and batching is re-enabled only when the connection supports it and there are
        // no chained operations.
        if(!sendingBatched || !equals(prevCipher))
        {
            connection.setCipher(this);
            if(connection.getBatch())
            {
                XMLRequest.writeBatchEnd(connection.getOutputStream());
                connection.setBatch(false);
            }
            if(sendingBatched)
            {
                headerSent = false;
                sendingBatched = false;
            }
            if(connection.supportsBatch() && chainedOps == null)
            {
                sendingBatched = true;
            }
            else
            {
                sendingBatched = false;
            }
        }

        logger.exit();
    }
            
    /**
     * Clears initialized so the next update or doFinal rebuilds the local cipher, then delegates
     * with no parameters. A parameter error is reported as InvalidKeyException with the original
     * cause kept, because this overload cannot declare the other exception.
     */
    public void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException
    {
    	initialized = false;
    	logger.debug("Reset the bUpdateInit to false");
        try
        {
            engineInit(opmode, key, (AlgorithmParameters)null, random);
        }
        catch(InvalidAlgorithmParameterException aape)
        {
            logger.error("InvalidAlgorithmParameter: {}", aape);
            InvalidKeyException ike = new InvalidKeyException(aape.getMessage());
            if ( aape.getCause() !=null ){
            	ike.initCause(aape.getCause());
            }
            throw ike;
        }
    }

    /**
     * Pulls an IvParameterSpec out of the AlgorithmParameters. A spec exception becomes
     * InvalidAlgorithmParameterException, with its cause kept.
     */
    public void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
    {
    	logger.entry();

        AlgorithmParameterSpec spec = null;

        try
        {
            if(params != null)
            {
                spec = params.getParameterSpec(IvParameterSpec.class);
                if(spec == null)
                {
                    logger.error("Null algorithm parameters.");
                    throw new InvalidAlgorithmParameterException("Invalid algorithm parameter");
                }
            }
            
            engineInit(opmode, key, spec, random);
        }
        catch(InvalidParameterSpecException e)
        {
            logger.error("Null algorithm parameters: {}", e);
            InvalidAlgorithmParameterException iape = new InvalidAlgorithmParameterException(e.getMessage());
            if ( e.getCause() !=null ){
            	iape.initCause(e.getCause());
            }
            throw iape;
        }

        logger.exit();
    }

  /**
   * Main init: enforces policy, checks the mode and key type, picks the key to keep and sets
   * encryptAll. With key caching on for the key's type it stops there and leaves cipher setup to
   * initLocalCipher. Otherwise it builds the remote state: subclass state, column id, hash code,
   * hash key, cleared connection state and a bound session.
   */
  public void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException, InvalidKeyException, NAEException
	{
            logger.entry();
            logger.debug("engineInit:Enforce key Policy....."+getClass());
            // Runs first, so key info is loaded and keyInfoError is set before any later choice
            // between local and remote processing.
            enforcePolicy(key);
            // A new init may set up the remote fallback again.
            remoteFallback = false;
    	if(params instanceof IvParameterSpec)
    	{
    		paramSpec = new NAEIvParameterSpec((IvParameterSpec)params);
    	}
    	if(params instanceof NAEIvParameterSpec)
    	{
    		paramSpec = params;
    	}
    	else
                paramSpec = params;
    	  if(paramSpec!=null)
    	{
    		logger.debug("_paramSpec :" + paramSpec.getClass());
    		logger.debug("params :" + params);
    	}
    	 else {
    		logger.debug("params :" + params);
    	}

 
    	    String algName = null;
    	    if (algorithm != null)
    	    	algName = algorithm.getAlgorithmName();
    	// For encryption, a non-owner of a key with a usage policy is checked against the encrypt
    	// policy. RSA algorithms need a public key and all others a secret key; chained operations
    	// skip the type check. Example: "RSA/ECB/PKCS1Padding" with a secret key throws here.
    	if(opmode == Cipher.ENCRYPT_MODE)
		{
			operation = encryptOp;
			if( (key instanceof NAEKey) && policyEnforcer.isPolicyExist((NAEKey)key) && !((NAEKey)key).isPolicyOwner()){
				String name = ((NAEKey)key).getName();
				policyEnforcer.policyOperation(name, "PolicyEncrypt", false);
			}
            if (algName != null && !(key instanceof ChainedOperations))
            {
	            if (algName.indexOf("RSA") != -1)
	            {
	            	if (!(key instanceof NAEPublicKey))
	            	{
	            		throw new NAEException("NAE public key expected for encryption");
	            	}
	            }
	            else
	            {
	            	if (!(key instanceof NAESecretKey))
	            	{
	            		throw new NAEException("NAE secret key expected for encryption");
	            	}
	            }
            }
		}
		else if(opmode == Cipher.DECRYPT_MODE)
		{
			// Decryption mirrors encryption: RSA needs a private key, other algorithms a secret
			// key, and non-owners are checked against the decrypt policy.
			operation = decryptOp;
			if( (key instanceof NAEKey) && policyEnforcer.isPolicyExist((NAEKey)key) && !((NAEKey)key).isPolicyOwner()){
				String name = ((NAEKey)key).getName();
				policyEnforcer.policyOperation(name, "PolicyDecrypt", false);
			}
			if (algName != null && !(key instanceof ChainedOperations))
			{
	            if (algName.indexOf("RSA") != -1)
	            {
	            	if (!(key instanceof NAEPrivateKey))
	            	{
	            		throw new NAEException("NAE private key expected for decryption");
	            	}
	            }
	            else
	            {
	            	if (!(key instanceof NAESecretKey))
	            	{
	            		throw new NAEException("NAE secret key expected for decryption");
	            	}
	            }
			}
		}
                else if(opmode == Cipher.WRAP_MODE)
                {
                    // Wrap mode only records the operation; engineWrap does the work.
                    operation = wrapOp;
                }
		else
		{
			logger.error("Only ENCRYPT, DECRYPT and WRAP modes are supported");
			throw new InvalidAlgorithmParameterException("Only ENCRYPT, DECRYPT and WRAP modes are supported");
		}
		// Whenever the operation changes from Encrypt to Decrypt or Decrypt to Encrypt, the local init state is reset.
                if(_opmode != -1 && opmode != _opmode) localInit = false;

		_opmode = opmode;

		// The mode is already stored by the time a null key is rejected.
		if(key == null)
		{
			logger.error("Null key");
			throw new InvalidKeyException("Null key");
		}
    	// Chained operations stand in for the key. The local variable is nulled so the rest of
    	// init treats the call as keyless.
    	if(key instanceof ChainedOperations)
                {

                        chainedOps = (ChainedOperations) key;
                        key = null;
                }
                else
                {

                        if(!(key instanceof NAEKey))
                        {
                            logger.error("An instance of NAEKey expected");
                            throw new InvalidKeyException("An instance of NAEKey expected");
                        }
                        
                        // Replace the stored key unless it is the same key as the one used for the previous operation.
                        if(_key!=null && _key instanceof NAEPublicKey && key instanceof NAEPrivateKey){
                        	// Switching from a public key to a private key always replaces the
                        	// stored key.
                        	logger.debug("engineInit 1. Key values: this.key" + _key + " key" +key);
                        	_key = (NAEKey)key;
                        } else if(!(_key !=null && _key.getName().equals(((NAEKey)key).getName()) && _key.getKeyV() == ((NAEKey)key).getKeyV()
                        		&& ((_key.getSession() == null && ((NAEKey)key).getSession() == null) 
                        				|| _key.getSession().equals(((NAEKey)key).getSession())))){
                        		// Reached when the name, version or session differs from the
                        		// stored key, so the new key replaces it.
                        		logger.debug("engineInit 3. Key values: this.key" + _key + " key" +key);
                        		_key = (NAEKey)key;
                        } else if(key == null || key.getClass().getName() == _key.getClass().getName()){
                        	NAEKey newKey = (NAEKey)key;
                        	// compapring key names
                        	if(newKey.getOrgName() != null && newKey.getOrgName().equalsIgnoreCase(_key.getOrgName())){
                        		logger.debug("engineInit samekey");
                        		sameKey = true;
                        		
                        	} else {
                        		_key = (NAEKey)key;
                        	}
                        
                        } else {
                        	logger.debug("engineInit 2. Key values: this.key" + _key + " key" +key);
                        	_key = (NAEKey)key;
                        }                      
                        
                        // Tells the key which direction it serves; wrap mode leaves the previous
                        // value in place.
                        if(opmode == Cipher.DECRYPT_MODE || opmode == Cipher.ENCRYPT_MODE) {
                        	_key.currentOperation = opmode;
                        }
                        // Clearing chainedOps makes a keyed init that follows a chained one take
                        // the keyed path.
                        chainedOps = null;
                }
                this.random = random;

               // Encrypting with all active versions needs a versioned key. The check runs in
               // every mode, so a key with this flag set that is not versioned is rejected even
               // for decryption.
               if(_key != null && _key._encryptAll && !_key.isVersioned())
                {
                        logger.error("Cannot set EncryptWithAllActiveVersions: key is not versioned.");
                        throw new InvalidKeyException("Cannot set EncryptWithAllActiveVersions: key is not versioned.");
                }
               logger.debug("Ops: "+ (operation == encryptOp));
               // encryptAll is set only for encryption; every other mode clears it.
               if(_key!=null && _key._encryptAll && operation==encryptOp){
            	   logger.debug("engineInit() set to #all to true: " + _key._encryptAll);
            	   encryptAll = true;
               }
               else{
            	   encryptAll = false;
               }
        
               
                // Same test as isKeyCacheEnabled. Symmetric keys follow s_keyCacheEnabled and
                // asymmetric keys a_keyCacheEnabled, and either enabled value (plain or TCP_OK)
                // counts. When the test holds, nothing more is built here.
                if (_key != null && (_key.isSymmetric() && (Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED || Config.s_keyCacheEnabled==Config.KEY_CACHE_ENABLED_TCP_OK) ||
                		(!_key.isSymmetric())&&(Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED || Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK))){
            	   logger.debug("Symmetric key caching is enabled: doing local encryption.Actual Init operation is in doFinal: "+ _key + " encryptAll: " + encryptAll + " key: " + key);
               }
               else{
            	   initCipherState(_opmode, _key, paramSpec);

          
                // A column id taken from the parameters is kept as bytes for the request's
                // operation.
                if(paramSpec instanceof NAEIvAndDbColumnIdParameterSpec)
                {
                    dbColumnId = ((NAEIvAndDbColumnIdParameterSpec)paramSpec).getDbColumnId();
                    if(dbColumnId != null)
                    {
                        logger.debug("dbColumnId = {}" , dbColumnId);
                        dbColumnIdBytes = DalberexProvider.toByteArray(dbColumnId);
                    }
                }
                // The hash is the sum of the mode, the key name hash, the version, the algorithm
                // hash, the chained-operations hash and the column id hash. Example: ENCRYPT_MODE
                // (1) with key version 3 contributes 1 + 3, because an Integer hashes to its own
                // value. A stored version of -1 is replaced by getKeyVersion.
                hashCodeCache = _opmode;
                if(_key != null)
                {
                    hashCodeCache += _key.keyName.hashCode();
                    if(_key.isVersioned())
                    {

                            Integer version = null;
                            if(_key.keyVersion == -1)
                            {
                                    version = new Integer(_key.getKeyVersion());
                            }
                            else
                            {
                                    version = new Integer(_key.keyVersion);
                            }
                            hashCodeCache += version.hashCode();
                    }
                }
                if(algorithm != null)
                {
                    hashCodeCache += algorithm.hashCode();
                }
                if(chainedOps != null)
                {
                    hashCodeCache += chainedOps.hashCode();
                }
                if(dbColumnId != null)
                {
                    hashCodeCache += dbColumnId.hashCode();
                }

                hashKey = new HashKey(_opmode, _key, chainedOps, dbColumnId, algorithm, iv, tweakAlgorithm + tweakData);
                // Each init starts a fresh request, so the counters, the buffered bytes and
                // (outside batching) the header flag are cleared.
                resetConnectionState();
                NAESessionInterface session = null;
                if(chainedOps != null)
                {
                        session = chainedOps.getSession();
                }
                else
                {
                        session = _key.getSession();
                }
               // An existing session has its timed-out connections closed. A key or chained
               // operation without a session is bound to the global session. Only an IOException
               // is fatal; an XMLException is logged and init still completes.
               try{
                   if(session != null)
                   {
                       session.closeTimedoutConnections();
                   }
                   else
                   {
                       if(_key != null)
                       {
                           session = DalberexProvider.getGlobalSession();
                           _key.setSession(session);
                       }
                       else if(chainedOps != null)
                       {
                           session = DalberexProvider.getGlobalSession();
                           chainedOps.session = session;
                       }
                   }
               } catch (IOException ex) {
            	   logger.error("Cannot get global session {}" , ex);
                   throw new NAEException(ex);
               } catch (XMLException ex) {
            	   logger.error("Cannot get global session {}" , ex);
               }
                logger.exit();
               }


	}
	
	/**
	 * Runs the FIPS initialisation once per session: the session's flag is checked, then set,
	 * before the utility is initialised. The lock is on this cipher instance.
	 */
	private synchronized void initFips(FipsUtility fu, NAESessionInterface session) throws FipsException{
		if (!session.isFipsInit())
		{
			session.fipsInit();
			fu.initFips();
		}
	}

	//There is no connection re-try for engineUpdate.
  
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
        throws IllegalStateException
    {	  
    	logger.entry();   
        logger.debug("...................engineUpdate1.................");
        logger.debug("Calling Initialization() before flag was : "+ initialized);
            // Builds the local cipher on first use after an init or a doFinal. The buffer is then
            // sized through engineGetOutputSize, so this overload needs a local cipher.
            if(!initialized ){
        		initLocalCipher();
    			initialized = true;
    		}
        byte[] tmp = new byte[engineGetOutputSize(inputLen)];
        int result = 0;
        this.updated = true;
        try
        {
            result = engineUpdate(input, inputOffset, inputLen, tmp, 0);
        }
        catch(ShortBufferException sbe)
        {
            logger.error("Short output buffer: {}" , sbe);
            throw new IllegalStateException(sbe.getMessage());
        }
        // Results of zero or less come back as null. This covers remote data that was only
        // buffered, and the -999 timeout code from remoteUpdate.
        if (result <= 0) {
            logger.exit(null);
            return null;
        }

        byte[] retBuf = new byte[result];
        System.arraycopy(tmp, 0, retBuf, 0, result);
        logger.exit(result);
        return retBuf;
    }

    //There is no connection re-try for engineUpdate when performing local encryption/decryption
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws ShortBufferException,
            IllegalStateException {
        	
        	// Processes one chunk locally when a local cipher exists, and remotely otherwise. On
        	// the first decrypt call it loads key material for the version named in the data's
        	// header and initialises the cipher; the first encrypted chunk gets the version
        	// header. A non-exportable key with missing material switches to remoteUpdate with the
        	// unchanged input.
        	logger.entry();  
        	if (logger.isDebugEnabled()) {
        		if(_key!=null){
        	        logger.debug("...................engineUpdate2................."+initialized+ "operation: "+_key.currentOperation +" version: " +_key.getKeyVersion() );
        		}
		        logger.debug("param input.length = {}" , (input == null) ? -1 : input.length);
		        logger.debug("param inputOffset = {}" , inputOffset);
		        logger.debug("param inputLen = {}" , inputLen);
		        logger.debug("param output.length = {}" , (output == null) ? -1 : output.length);
		        logger.debug("param outputOffset = {}" , outputOffset);
		        logger.debug("at start _sendBufferCount = {}" , sendBufferCount);
		        logger.debug("at start _sentBytes = {}" , sentBytes);
	        }
		    	
        	// Kept because inputLen shrinks by the header size below, while a remote fallback must
        	// send the full original input.
        	final int initialInputLen = inputLen;
        	if (!initialized ) {            		
        		initLocalCipher();
    			initialized = true;
    		}
        	if (localCipher != null) {
    			byte[] ciphertext = null;
        		try{
                    
                    //Below block will execute only once
                    if(_opmode == Cipher.DECRYPT_MODE && !updateLocalInit) {
            			// A fresh key object of the same kind is fetched by name from the session,
            			// given the current version, and tried first as the source of local key
            			// material.
            			NAESessionInterface session = _key.getSession();
            			
            			if(session == null)  
            				session = DalberexProvider.getGlobalSession();
            			
            			String name = _key.getName();
            			NAEKey key = null;
            			
            			if (_key instanceof NAESecretKey)
            				key = NAEKey.getSecretKey(name, session);
            			else if (_key instanceof NAEPublicKey)
            				key = NAEKey.getPublicKey(name, session);
            			else
            				key = NAEKey.getPrivateKey(name, session);
            				
            			// Stays -1 when the version cannot be read; such failures are only logged.
            			int thisKeyVersion=-1;
            			try{
                			thisKeyVersion = _key.getKeyVersion();
                		} catch (NAEException ex)
                		{
                			logger.error("DECRYPT MODE UPDATE: Error in getting KeyVersion: "+ ex.getMessage());
                		} catch (InvalidParameterException ex)
                		{
                			logger.error("DECRYPT MODE UPDATE: Error in getting KeyVersion: "+ ex.getMessage());
                		}
            			logger.debug("This key version: "+thisKeyVersion);
            			if (_key!=null && thisKeyVersion >= 0)
            			{
            				logger.debug("Restore key verison to "+thisKeyVersion);
            				key.setKeyVersion(thisKeyVersion);
            			}
            			// applyNonExportablePloicy returns false only when key info is known and
            			// the key is not exportable; the session is then not asked for material.
            			if(applyNonExportablePloicy(key,isKeyInfoError(),_key.isExportable(),false)){
                            localKeyMaterial = session.getLocalKey(key);
                        }
            			// Falls back to the key given to init. The name is nulled, so the version
            			// check below depends only on the version.
            			if(localKeyMaterial == null) {
            				name = null;
            				if(applyNonExportablePloicy(_key,isKeyInfoError(),_key.isExportable(),false)){
            				localKeyMaterial = session.getLocalKey(_key);
            				}
            				if(localKeyMaterial == null) {
            					logger.error("Cannot get key for local encryption.");
                                // A non-exportable key with known key info is decrypted remotely,
                                // using the full original input. In every other case, missing
                                // material is an error.
                                if(!isKeyInfoError()  &&(!_key.isExportable() && operation == decryptOp)) {
                                	logger.warn("engineUpdate() Key is not Exportable doing operation remotely");
    				                headerRead = false;
                                        // Remote encryption
    				                return remoteUpdate(input, inputOffset, initialInputLen, output, outputOffset);
                                    }
                                    else{
                            		throw new InvalidKeyException("Cannot get key for local encryption.");
                                    }
                            	}
            				}

                            // Version 0 means the data has no header. Any other version means the
                            // input should start with the 3-byte header: for example, 19 bytes
                            // starting 0x10 0x00 0x50 give version 5 and 16 bytes of ciphertext.
                            // If the first byte is not 0x10, the version reads as -1 and the
                            // current key is used as it is.
                            if (name != null || thisKeyVersion != 0)
    		        		{
            					
    		        			int version = -1;
            				
    		        			if (thisKeyVersion == 0)
    		        			{
            				
    		        				ciphertext = new byte[inputLen];
    		        			}
    		        			else
    		        			{
            					
    		        				ciphertext = new byte[inputLen - VERSIONED_HEADER_SIZE];
            					
    		        				version = readVersionHeader(input,inputOffset, inputLen, ciphertext);
    		        			}

    		        			if (version > 0)
    		        			{
            					  
    		        				// Data encrypted under another version switches the key to the
    		        				// header's version and reloads key info. If the reload fails,
    		        				// the version is set again so the header's version still
    		        				// applies.
    		        				if (version != thisKeyVersion)
    		        				{        							
                							  	logger.debug("engineUpdate() version != thisKeyVersion Update the thisKeyVersion to version: " + version);
 
    		        					_key.setKeyVersion(version);
    		        					try {
    		        						_key.resetInfo();
    		        						logger.debug("After reset key info "+ _key.getKeyVersion());
    		        					} catch (NAEException ex) {
    		        						logger.error("Error while reseting info:"+ex.getMessage());
    		        						logger.debug("After reset key info "+ _key.getKeyVersion());
    		        						_key.setKeyVersion(version);
    		        					} catch (InvalidParameterException ex){
    		        						logger.error("Error while reseting info:"+ex.getMessage());
    		        						logger.debug("After reset key info "+ _key.getKeyVersion());
    		        						_key.setKeyVersion(version);
    		        					}
    		        					
    		        				} 
    		        				// Only the bytes after the header go to the local cipher.
    		        				inputLen -= VERSIONED_HEADER_SIZE;
    		        				
    		        				versionedKey = true;
            						headerRead = true;
                        			localKeyMaterial = session.getLocalKey(_key);
                            		if(localKeyMaterial == null) {
                            			logger.error("Cannot get key for local encryption.");
    				                if(!isKeyInfoError() && (!_key.isExportable() && operation == decryptOp)) {
                            
                            			logger.warn("engineUpdate() Key is not Exportable doing operation remotely");
    				                    versionedKey = true;
    				                    headerRead = false;
                                        // Remote encryption
    				                    return remoteUpdate(input, inputOffset, initialInputLen, output, outputOffset);
                                        }
                                        else{
                                throw new InvalidKeyException("Cannot get key for local encryption.");
                                        }
    		        					}
    		        			}
                            	else {
                            		localKeyMaterial = session.getLocalKey(_key);
                            		if(localKeyMaterial == null) {
                            			logger.error("Cannot get key for local encryption.");
    				                    if(!isKeyInfoError()  &&(!_key.isExportable()
    				                            && operation == decryptOp)) {
                            
                            			logger.warn("engineUpdate() Key is not Exportable doing operation remotely");
    				                    headerRead = false;
                                    // Remote encryption
    				                    return remoteUpdate(input, inputOffset, initialInputLen, output, outputOffset);
                            		}
                            		else{
                    				throw new InvalidKeyException("Cannot get key for local encryption.");
                            		}
                    			}
    		        			}
    		        		}
    		        	
    					// Without parameters, modes other than ECB need an IV: the session's
    					// default IV for "name#version", or else the key's own default IV given in
    					// hex. Example: "AES/CBC/PKCS5Padding" gives the mode "CBC", while a name
    					// without slashes, such as "AES", gives no mode and no IV.
    					SecureRandom rng = createSecureRandom();
    					byte[] iv = null;

    					if (paramSpec == null) {
                            
                            int firstIndex = algorithm.getAlgorithmName().indexOf('/');
                            int lastIndex = algorithm.getAlgorithmName().lastIndexOf('/');
                            String algMode = null;
                            
                            if (firstIndex != -1 && lastIndex != -1) {
                                algMode = algorithm.getAlgorithmName().substring(firstIndex+1, lastIndex);
                            }
	        					
	        					if (algMode != null && ! algMode.equals("ECB")) {      	
	        					String keyName = _key.getName();
                                keyName = keyName + "#" + _key.getKeyVersion();
    					iv = session.getLocalDefaultIV(keyName);
                                        
                                        if(iv == null) {
                                        	iv = getDefaultIv();
                                        }
        					
                    		paramSpec = new IvParameterSpec(iv);
	        					}
	        					

                        } else {
                            // Given parameters are read as an IvParameterSpec.
                            iv = (((IvParameterSpec) paramSpec).getIV());
                        }
    					// FIPS mode accepts only AES algorithm names and also initialises the FIPS
    					// utility with the raw key bytes; data then goes through the utility
    					// rather than the JCE cipher.
    					if (Config.s_fipsMode)
    					{
    						if (!algorithm.getAlgorithmName().startsWith("AES")) {
                                logger.error("Local encryption failed with FIPS provider. {} algorithm is not supported in FIPS mode.", algorithm.getAlgorithmName());
    	    		        	throw new NAEException("Local encryption failed with FIPS provider. "+ algorithm.getAlgorithmName() + " algorithm is not supported in FIPS mode.");
    	    		        }			
				
    						fu = FipsUtility.getInstance();
		    				initFips(fu,session);
		    				
		    				if (_opmode == Cipher.ENCRYPT_MODE)
		    				{
		    					fu.encrypt_init(localKeyMaterial.getEncoded(), algorithm.getAlgorithmName(), iv);
		    				}
		    				else
		    				{
		    					fu.decrypt_init(localKeyMaterial.getEncoded(), algorithm.getAlgorithmName(), iv);
		    				}
	    				}
					
    					// Both flags are set, so neither this setup nor the decrypt setup in
    					// engineDoFinal runs again for this operation.
    					localCipher.init(_opmode, localKeyMaterial, paramSpec, rng);
                        updateLocalInit = true;
    					localInit = true;

    				}
                    // Handles a decryption already marked as versioned that has not stripped a
                    // header in this call.
                    if (versionedKey && !headerRead) {
    							ciphertext = new byte[inputLen - VERSIONED_HEADER_SIZE];
    							readVersionHeader(input,inputOffset, inputLen, ciphertext);	
    							headerRead = true;
    						}
    					int ret = 0;
    					// Header-stripped data goes to the cipher from ciphertext. Later chunks,
    					// where ciphertext is null, go from the input as given.
    					if (headerRead && ciphertext != null) {
    						if (Config.s_fipsMode)
        					{
        						
        						if (!algorithm.getAlgorithmName().startsWith("AES")) {
                                    logger.error("Local encryption failed with FIPS provider. {} algorithm is not supported in FIPS mode.", algorithm.getAlgorithmName());
        	    		        	throw new NAEException("Local encryption failed with FIPS provider. "+ algorithm.getAlgorithmName() + " algorithm is not supported in FIPS mode.");
        	    		        }		 		        		
        						
							 ret = fu.crypto_update(ciphertext, 0 , ciphertext.length, output, outputOffset);
        					}
							else
								ret = localCipher.update(ciphertext, 0 , ciphertext.length, output, outputOffset);
    					}
    					else {
    						if (Config.s_fipsMode)
        					{
    							if (!algorithm.getAlgorithmName().startsWith("AES")) {
                                    logger.error("Local encryption failed with FIPS provider. {} algorithm is not supported in FIPS mode.", algorithm.getAlgorithmName());
        	    		        	throw new NAEException("Local encryption failed with FIPS provider. "+ algorithm.getAlgorithmName() + " algorithm is not supported in FIPS mode.");
        	    		        }	
    							ret = fu.crypto_update(input, inputOffset , inputLen, output, outputOffset);
        					}
    						else
    							ret = localCipher.update(input, inputOffset , inputLen, output, outputOffset);
    					}
    					// The first encrypted output gets the version header, which moves ret
    					// bytes three places to the right inside output, so output needs three
    					// spare bytes. Versions below 1 add nothing.
    					if(_opmode == Cipher.ENCRYPT_MODE) {
    						if(!headerWritten){
    							ret = writeVersionHeader(_key.getKeyVersion(), output, outputOffset, ret);
    							headerWritten = true;
                            }
                        }
    				return ret;
    			} catch (IOException e) {
                    // Every checked failure on the local path becomes an unchecked NAEException,
                    // with the cause kept.
                    logger.error("Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
    				  throw new NAEException(e);
    			} catch (NoSuchAlgorithmException e) {
                    logger.error("Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
                    throw new NAEException(Config.s_JCEProvider + ": " + e.getMessage());
    			} catch (XMLException e) {
                    logger.error("Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
    				throw new NAEException(e);
    			} catch (InvalidKeyException e) {
                    logger.error("Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
    				throw new NAEException(e);
    			} catch (NoSuchProviderException e) {
                    logger.error("Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
    				throw new NAEException(e);
    			} catch (InvalidAlgorithmParameterException e) {
                    logger.error("Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
    				throw new NAEException(e);
    			} catch (FipsException e) {
                    logger.error("Local encryption failed with FIPS provider. {}", e);
    				throw new NAEException(e);
    			}      				
    		}
		// Without a local cipher, for example when caching is off or initLocalCipher fell back,
		// the data goes to the server.
		return remoteUpdate(input, inputOffset, initialInputLen, output, outputOffset);
    }

    
    /**
     * Null when the key has no default IV; otherwise the key's hex text converted to bytes.
     */
    private byte[] getDefaultIv() {
    	byte[] iv = null;
        if(_key != null && _key.getDefaultIV() != null) {
        	iv = DalberexProvider.hex2ByteArray(_key.getDefaultIV());
        }
        return iv;
	}

	/**
	 * Returns false only when key info loaded without error and the key is not exportable.
	 * Example: keyInfoError false and isExportable false give false; if either is true, the result
	 * is true.
	 */
	protected boolean applyNonExportablePloicy(NAEKey key,boolean keyInfoError, boolean isExportable,boolean reset){
    	logger.entry(new Object[]{keyInfoError,isExportable});
    	// Export is skipped only when the key info is known and the key is not exportable.
    	if(!keyInfoError && !isExportable)
    	{
    		logger.debug("Skip Export");
    		return false;
    	}
    	logger.exit();
    	return true;
    }        
        
	/**
	 * Reads the first configured protocol number: 1 gives true, while 0 and any other value give
	 * false.
	 */
	private static boolean isDefaultProtocol() {
		Integer obj = (Integer)(Config.s_protocol.elementAt(0));
		
		int protocol = obj.intValue();
		if (protocol == 0)
		{
			return false;
		}
		else if (protocol == 1)	
			return true;
		else return false;
	}
        
    /**
     * Streams input in 4096-byte chunks. Input that still fits in the send buffer is only copied
     * there, and 0 is returned. Otherwise the buffer is filled to 4096 and sent, server output is
     * read, each further whole chunk is sent and answered, and the rest is buffered. Example: with
     * 1000 bytes buffered and 10000 new bytes, 3096 complete the first chunk, one more 4096-byte
     * chunk follows, and 2808 stay buffered.
     */
    protected int remoteUpdate(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws ShortBufferException {

    	logger.entry();
    	logger.debug("remoteUpdate: init > "+ remoteInit);
    	
    	if (logger.isDebugEnabled()) {
    		if(_key!=null){
	            logger.debug("...................remoteupdate................."+initialized+ "operation: "+_key.currentOperation +" version: "+_key.getKeyVersion());
    		}
	        logger.debug("param input.length = {}" , (input == null) ? -1 : input.length);
	        logger.debug("param inputOffset = {}" , inputOffset);
	        logger.debug("param inputLen = {}" , inputLen);
	        logger.debug("param output.length = {}" , (output == null) ? -1 : output.length);
	        logger.debug("param outputOffset = {}" , outputOffset);
	        logger.debug("at start _sendBufferCount = {}" , sendBufferCount);
	        logger.debug("at start _sentBytes = {}" , sentBytes);
    	}
        // A cache-enabled decryption that fell back to the server builds the remote state once.
        if(isKeyCacheEnabled() && operation==decryptOp && !remoteInit){
            initRemoteCipher();
            remoteInit = true;
    	}
        
    	this.updated = true;
    	try
        {
            // A connection closed underneath is released before a new one is taken.
            if(connection != null && connection.isClosed())
            {
                closeConnection();
            }
            if(connection == null)
            {
                ensureConnection();
                setupConnection();
            }

            // Large inputs go through the raw output stream unless the default protocol is in use
            OutputStream os = null;
            
            // The default protocol always uses the buffered output stream. Otherwise, inputs of
            // 200000 bytes or more use the raw stream.
            if (isDefaultProtocol()) {
            	os = connection.getOutputStream();
            } else  if (inputLen < 200000) {
                os = connection.getOutputStream();
            } else  {
            	os = connection.getRawOutputStream();
            } 
           
            logger.debug("Send request to NAE Server {}" , connection.getIPAddress());
    		int curOffset = outputOffset;
        	// The header goes out before any data; on a batched connection this may only add a
        	// data-start element.
        	sendHeaderIfNeeded(false);
        	// The comparison is strict, so input that exactly fills the free space is sent now
        	// rather than held back.
        	if(inputLen < 4096 - sendBufferCount)
        	{
        	    	
        		System.arraycopy(input, inputOffset, sendBuffer, sendBufferCount, inputLen);
        		sendBufferCount += inputLen;
               
                if (logger.isDebugEnabled()) {
                logger.debug("when leaving _sendBufferCount = {}" , sendBufferCount);
               	logger.debug("when leaving _sentBytes = {}" , sentBytes);
                }
                
        		logger.exit(0);//no throughput yet
        		return 0;
        	}
        	// Each chunk is preceded by its size.
        	XMLRequest.writeSize(os, 4096L);
        	int tmpLen = 4096-sendBufferCount;
        	System.arraycopy(input, inputOffset, sendBuffer, sendBufferCount, tmpLen);
        	inputLen -= tmpLen;
        	inputOffset += tmpLen;
        	os.write(sendBuffer);
        	sentBytes += 4096;
            os.flush();
        	sendBufferCount = 0;
                    		
        	int retVal;
        	// The do-while reads at least once after each flushed chunk and stops once no more
        	// than 8192 sent bytes are unanswered or output is full. Encrypt-all responses use
        	// their own parser.
        	if(encryptAll){
                do{
                        retVal = readEncryptAllData(output, curOffset);
                        receivedBytes += retVal;
                        curOffset += retVal;
                }
                while((sentBytes - receivedBytes > 8192)&& curOffset < output.length );
        	}
        	else{
                do{
                    retVal = readData(output, curOffset);
                    receivedBytes += retVal;
                    curOffset += retVal;
                }
                while((sentBytes - receivedBytes > 8192)&& curOffset < output.length );
        	}
        	for(int i = 0; i < inputLen / 4096; i++)
        	{
        		XMLRequest.writeSize(os, 4096L);
        		os.write(input, inputOffset, 4096);
                connection.getOutputStream().flush();
        		inputOffset += 4096;
        		sentBytes += 4096;                		

        		// Read the server's output after each chunk so that client and server buffers do not fill up.
        		retVal = readData(output, curOffset);
        		receivedBytes += retVal;
        		curOffset += retVal;
        	}
        	// A remainder smaller than one chunk stays in sendBuffer for the next update or
        	// doFinal.
        	inputLen %= 4096;
        	if(inputLen > 0)
        	{
        		System.arraycopy(input, inputOffset, sendBuffer, 0, inputLen);
        		sendBufferCount = inputLen;
        	}
            NAESessionInterface session = _key == null ? chainedOps.getSession() : _key.getSession();
            logger.info("["+ connection.getLogString() + "] [" + "-" + "] [" + (session != null ? session.getUser() : "") + "] [" + connection.getConnectionID() + "] [" + "op=" + "CryptUpdate" + "] [" + describeKey(_key) + "] " + "Success");

            if (logger.isDebugEnabled()) {
            logger.debug("when leaving _sendBufferCount = {}" , sendBufferCount);
       	    logger.debug("when leaving _sentBytes = {}" , sentBytes);
            }
       	    logger.exit(curOffset - outputOffset);
    	    return curOffset - outputOffset;
        } catch (SocketTimeoutException sx) {
        	  // A timeout drops the connection and returns -999 instead of throwing; remoteDoFinal
        	  // turns that code into SocketTimeoutException for its retry loop.
        	  resetConnectionState();
        	  closeConnection();
        	  logger.error("Socket time out error while in remote update: ", sx );
        	  return -999;
        } catch (ShortBufferException sx) {
                    // Every failure resets state and drops the connection, so the next call starts
                    // a fresh request. Short buffers and state errors are rethrown as they are,
                    // and other errors go to NAEException.throwChainedException.
                    resetConnectionState();
                    closeConnection();
                    logger.error("Read error: {}" , sx);
                    throw sx;
        } catch(IllegalStateException ex) {
            resetConnectionState();
            closeConnection();
            logger.error("Crypto error: {}" , ex);
            throw ex;
        }catch(IOException ioe) {
                    resetConnectionState();
                    closeConnection();
                    logger.error("Read error: {}" , ioe);
                    NAEException.throwChainedException("Read error", ioe);
                    return -1;
        } catch(Exception xme) {
            resetConnectionState();
            closeConnection();
            logger.error("Read error: {}" , xme);
            NAEException.throwChainedException("Read error", xme);
            return -1;
        }

    }
	
	/**
	 * Reads whatever the server sends for an encrypt-all request into the free output space,
	 * returning 0 when no space is left. A read of zero or less counts as an invalid response and
	 * closes the connection.
	 */
	int readEncryptAllData(byte[] output, int outputOffset) throws InvalidServerResponseException, IOException, ShortBufferException, GeneralSecurityException
	{
		logger.entry();

		int len = output.length-outputOffset;
		if(len == 0) return 0;
		int retVal = connection.processEncryptAllData(output, outputOffset, len);
		if(retVal <= 0)
                {
                logger.error("Invalid server reponse");
        		closeConnection();
        		throw new InvalidServerResponseException("Invalid server reponse");
                }
		logger.exit(retVal);
		return retVal;
	}

	/**
	 * Same contract as readEncryptAllData, for single-version responses.
	 */
	int readData(byte[] output, int outputOffset) throws InvalidServerResponseException, IOException, ShortBufferException, GeneralSecurityException
	{
		logger.entry();

		int len = output.length-outputOffset;
		if(len == 0) return 0;
		int retVal = connection.processData(output, outputOffset, len);
		if(retVal <= 0)
                {
            logger.error("Invalid server response");
        		closeConnection();
        		throw new InvalidServerResponseException("Invalid server reponse");
                }
		logger.exit(retVal);
		return retVal;
	}

    
   
    /*
     * Sets up the local cipher when key caching is enabled; in encrypt mode the
     * cached key material is fetched and the cipher is initialized. If the key is
     * not exportable the operation falls back to remote mode.
     */
    private void initLocalCipher() {
		logger.entry();
		// Same cache test as isKeyCacheEnabled. With caching off nothing happens, and localCipher
		// stays as it was.
		if (_key != null && (_key.isSymmetric() && (Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED || Config.s_keyCacheEnabled==Config.KEY_CACHE_ENABLED_TCP_OK) ||
				(!_key.isSymmetric())&&(Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED || Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK)))
		{
			try {
                logger.debug("initilizeCipher()");
				// The key is bound to a session, so later cache lookups use that session.
				NAESessionInterface session = _key.getSession();
				if(session == null)
				{
					session = DalberexProvider.getGlobalSession();
				}
				_key.setSession(session);
				// A new JCE cipher is built for every operation and all local init flags restart,
				// so nothing from the previous operation carries over.
				localCipher = Cipher.getInstance(algorithm.getAlgorithmName(), Config.s_JCEProvider);
				localInit = false;
				updateLocalInit = false;
				versionedKey = false;

				int lastMak = -1;
				// Only encryption gets key material here. For decryption the cipher stays
				// uninitialised until engineUpdate or engineDoFinal has read the version header.
				if (_opmode == Cipher.ENCRYPT_MODE) {
                    logger.debug("initilizeCipher() Now doing actual initialization");
					// Generic requests encrypt under maKey. A known maKey (0 or more) is also
					// recorded in the session's per-name map; otherwise the last recorded value is
					// used, or -1 when there is none. Example: maKey -1 and the map {k=4} set key
					// "k" to version 4.
					if (_key.isGenericRequest()) {
						_key.setKeyVersion(_key.maKey);
						if (_key.maKey >= 0
								&& session != null && session instanceof NAESession) {
							NAESession naeSession = (NAESession) session;
							Map<String, Integer> maks = naeSession.getMaks();
							String keyName = _key.getName();
							maks.put(keyName, _key.maKey);
							if (maks.get(keyName) != null) {
								lastMak = maks.get(keyName);
							}
                            logger.debug("initilizeCipher() MAK =" + _key.maKey
                                     + " session >lastMAK = "
                                     + lastMak
                                    + " map updated against key: " + keyName);
						} else {
							if(session != null && session instanceof NAESession){
								String keyName = _key.getName();
								NAESession naeSession = (NAESession) session;
                                logger.debug("KeyName: " + keyName + " Maks: " + naeSession.getMaks());
								if (naeSession.getMaks() != null
										&& naeSession.getMaks().size() > 0
										&& naeSession.getMaks().get(keyName) != null) {
									lastMak = naeSession.getMaks()
											.get(keyName);
								}
							}
                            logger.debug("initilizeCipher() DS DOWN set key version MAK =" + _key.maKey + " lastMAK = " + lastMak + " defaultIv: " + _key.defaultIV);
							_key.setKeyVersion(lastMak);
						}
                        logger.debug("State Version Restored to  " + _key.getKeyVersion() );
						localKeyMaterial = session.getLocalKey(_key);
					} else if (_key.keyVersion >= 0) {
						// A specific non-negative version is fetched directly.
						localKeyMaterial = session.getLocalKey(_key);
					}
                    // A repeated key keeps material it already has. Otherwise, or when nothing was
                    // fetched, material is fetched now.
                    if (!sameKey || localKeyMaterial == null) {
	                    logger.debug("All version: " + _key.allVersions);
                        localKeyMaterial = session.getLocalKey(_key);
                    }
					// Missing material throws when key info failed or the key is exportable. A
					// non-exportable key instead builds the remote state once and nulls the local
					// cipher, which sends the operation to the server.
					if (localKeyMaterial == null)
					{
						if(isKeyInfoError() || _key.isExportable()) {
							logger.error("Cannot get key for local encryption.");
							throw new InvalidKeyException("Cannot get key for local encryption.");
						}
                        logger.warn("initilizeCipher() Key is not Exportable doing operation remotely: " + remoteFallback);
						// Remote encryption
						if(!remoteFallback)
						{
							initRemoteCipher();
							remoteFallback = true;
						}
						localCipher = null;
						return;
					}
					SecureRandom rng = createSecureRandom();
					byte[] iv = null;

					// Same IV rule as in engineUpdate, but also applied when the given spec
					// carries no IV bytes.
					if (paramSpec == null || ((IvParameterSpec) paramSpec).getIV() == null) {
                        logger.debug("this._paramSpec == null or (IvParameterSpec) _paramSpec).getIV() == null)");
				
						int firstIndex = algorithm.getAlgorithmName().indexOf('/');
						int lastIndex = algorithm.getAlgorithmName().lastIndexOf('/');
						String algMode = null;
						
						if (firstIndex != -1 && lastIndex != -1) {
			                    algMode = algorithm.getAlgorithmName().substring(firstIndex+1, lastIndex);
			                    }
						if (algMode != null && ! algMode.equals("ECB")) {
	
						String keyName = _key.getName();
                        keyName = keyName + "#" + _key.getKeyVersion();
						iv = session.getLocalDefaultIV(keyName);
						if(iv == null) {
	                        iv = getDefaultIv();
	                    }
						paramSpec = new IvParameterSpec(iv);
						}
					}
					else {
                        logger.debug("iv is set ");
						iv = (((IvParameterSpec) paramSpec).getIV());
					}
					if (Config.s_fipsMode)
					{
						if (!algorithm.getAlgorithmName().startsWith("AES")) {
                            logger.error("Local encryption failed with FIPS provider. {} algorithm is not supported in FIPS mode.", algorithm.getAlgorithmName());
	    		        	throw new NAEException("Local encryption failed with FIPS provider. "+ algorithm.getAlgorithmName() + " algorithm is not supported in FIPS mode.");
	    		        }			
	    						
	    				fu = FipsUtility.getInstance();
	    				
	    				initFips(fu, session);
	    				
	    				
	    				if (_opmode == Cipher.ENCRYPT_MODE)
	    				{
	    					
	    					fu.encrypt_init(localKeyMaterial.getEncoded(), algorithm.getAlgorithmName(), iv);
	    				}
	    				else
	    				{
	    					
	    					fu.decrypt_init(localKeyMaterial.getEncoded(), algorithm.getAlgorithmName(), iv);
	    				}
    				}
					
					// Key material, the IV spec and a new SecureRandom go to the JCE cipher.
					localCipher.init(_opmode, localKeyMaterial, paramSpec, rng);
					localInit = true;
				}
			} catch (NoSuchAlgorithmException e) {
                logger.error("Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
                throw new NAEException(Config.s_JCEProvider + ": " + e.getMessage());
            } catch (NoSuchPaddingException e) {
                logger.error("Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
                throw new NAEException(Config.s_JCEProvider + ": " + e.getMessage());
            } catch (NoSuchProviderException e) {
                logger.error("Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
                  throw new NAEException(Config.s_JCEProvider + ": " + e.getMessage());
              } catch (IOException e) {
                  logger.error("Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
                  throw new NAEException(e);
              } catch (XMLException e) {
                  logger.error("Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
                  throw new NAEException(e);
              } catch (FipsException e) {
                  logger.error("Local encryption failed with FIPS provider. {}", e);
                  throw new NAEException(e);
              } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            }
		}
		logger.exit();
	}
    
//	---------------------------------------------------------------------------------------------------------------
// 								DO FINAL METHOD ......METHOD 1
//	---------------------------------------------------------------------------------------------------------------
	
    public byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {

    	logger.entry();
    	 if (logger.isDebugEnabled()) {
	    	if(_key!=null){
	            logger.debug("engineDoFinal 1: "+ ".......................Operation"
	            		+""+_key.currentOperation+""+".........................");
	    	}
    		logger.debug("param input.length = {}" , (input == null) ? -1 : input.length);
            logger.debug("param inputOffset = {}" , inputOffset);
            logger.debug("param inputLen = {}" , inputLen);
            logger.debug("at start _sendBufferCount = {}" , sendBufferCount);
            logger.debug("at start _sentBytes = {}" , sentBytes);
    	 }
        // Sizes a temporary output buffer, runs the five-argument doFinal into it and returns a
        // copy holding exactly the bytes produced.
        int result = 0;
        byte[] tmp = null;
        // Local setup runs here, except when encrypting under all versions, which builds its own
        // ciphers in handleLocalEncryptAll.
        if(!initialized  && !encryptAll){
        	logger.debug("engineDoFinal1() call > initilizeCipher");
        		initLocalCipher();
        		initialized = true;
		}
       
        if (input == null)
        	 input = emptyBytes;
                	
        // Buffer sizes are 8196 bytes for chained operations, active versions times output size
        // for encrypt-all, 1024 for public or private keys, and the exact output size for secret
        // keys. Example: 3 active versions with a 32-byte output size give 96 bytes.
        if(chainedOps != null)
        {
        	tmp = new byte[8196];
        }
        else
        {
            if(encryptAll)
            {
                int len = 0;
                try{
                	len = _key.getActiveKeyVersions() * engineGetOutputSize(inputLen);
                }catch (NAEException ex){
                	logger.error("Cannot get active versions of the key "+ex.getMessage());
                }catch (InvalidParameterException ex){
                	logger.error("Cannot get active versions of the key "+ex.getMessage());
                }
                //If key does not contain any versions and there is no local cache, exception message shows up.
                if(len == 0 && !isKeyCacheEnabled()){
                	logger.error("Cannot get active versions of the key.");
                    throw new NAEException("Cannot get active versions of the key.");
                }
                tmp = new byte[len];
            }
            else if(!(_key instanceof NAESecretKey))
            {
                tmp = new byte[1024];
            }
            else
            {
                tmp = new byte[engineGetOutputSize(inputLen)];
            }
            // In FIPS mode, a zero-length buffer is replaced with 1024 bytes.
            if(Config.s_fipsMode && tmp.length == 0)
            {
        		tmp = new byte[1024]; 
            }
        }
        try
        {
        	logger.debug("engineDoFinal1 calling engineDoFinal2 ");
            result = engineDoFinal(input, inputOffset, inputLen, tmp, 0);
            logger.debug("engineDoFinal1 engineDoFinal2 call result : " +result);
        }
        catch(ShortBufferException sbe)
        {
            logger.error("Short output buffer: {}" , sbe);
            throw new NAEException(sbe.getMessage());
        }
        // -1 from the lower layers means the operation failed.
        if(result == -1) {
            logger.error("Crypto failed.");
            throw new NAEException("Crypto failed");
        }
        byte[] retBuf = new byte[result];
                
                // handleLocalEncryptAll may replace the output buffer when key versions change
                // during the operation, and it leaves the new buffer in encryptAllBuf. For
                // encrypt-all the results are therefore copied from there, and the field is
                // cleared in any case.
                if (get_encryptAllBuf() != null && get_encryptAllBuf().length > 0){
                                if(encryptAll)
                                        tmp = get_encryptAllBuf();
                                logger.debug("Update tmp buf in engineDoFinal");
                                set_encryptAllBuf(null);
                }
        		logger.debug("Tmp: "+tmp.length + "retbuf: "+retBuf.length + "result: "+ result);
        System.arraycopy(tmp, 0, retBuf, 0, result);
        logger.exit(result);
        return retBuf;
    }

    
	/**
	 * Number of server IPs behind the session's current load balancer, or behind the only one;
	 * remoteDoFinal uses it as its attempt count. Any failure, including a missing session,
	 * becomes NAEException.
	 */
	private int getLoadBalancerIpCount() {
		AbstractLoadBalancer[] loadBalancer = null;
		NAESessionInterface session = null;

		try {

			if (_key != null) {
				session = _key.getSession();
				loadBalancer = session.getLoadBalancers();
			} else {

				session = DalberexProvider.getGlobalSession();
				loadBalancer = session.getLoadBalancers();

			}
			if (session == null || loadBalancer == null) {

				throw new NAEException("Could not get NAESession");
			}

			logger.debug("loadbalancer number: " + loadBalancer.length);

			if (loadBalancer.length > 1) {

				return loadBalancer[((Session) session)
						.getCurrentLoadBalancer()].getIPCount();
			}

			return loadBalancer[0].getIPCount();

		} catch (Exception e) {

			throw new NAEException(e);

		}
	}
        
    /**
     * Method to check if the key cache is enabled or not
     * @return true if key cache is enabled otherwise false.
     */
    private boolean isKeyCacheEnabled() {
    	// False for chained operations, since there is no key.
    	if(_key != null && (_key.isSymmetric() && (Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED || Config.s_keyCacheEnabled==Config.KEY_CACHE_ENABLED_TCP_OK) ||
    			(!_key.isSymmetric()) && (Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED || Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK))) {
    		return true;
    	}  
    	return false;
    }
    
    /**
     * Processes many records in one call. With key caching, each record goes through engineDoFinal
     * after a re-init. Without caching, up to 10000 records (each at most 256 bytes when
     * encrypting) are sent in one request and answered into pre-sized output arrays. _key is used
     * right away, so the cipher must have been initialised with a key.
     */
    public byte[][] doFinalBulk(byte[][] data) throws IOException,
            XMLException, GeneralSecurityException {
	logger.entry();

        if (logger.isDebugEnabled()) {
        	if (data == null) {
        		logger.debug("Input is null.");
        	} else {
		        logger.debug("Number of records: {0}", data.length);
        	}
        }

        if (data == null) {
            String errMsg = "Null passed to doFinalBulk.";
            throw new IllegalArgumentException(errMsg);
        }

	 // If the key caching is enabled do local encryption/decryption.
        if(_key.isSymmetric() && (Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED || Config.s_keyCacheEnabled==Config.KEY_CACHE_ENABLED_TCP_OK) ||
    			!(_key.isSymmetric()) && (Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED || Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK)) {
	       // The re-init clears per-operation state before the first record, and each
	       // engineDoFinal resets initialized for the next one.
	       engineInit(_opmode, _key, new SecureRandom());

	        byte[][] output = new byte[data.length][];

	        for (int i = 0; i < data.length; i++) {
            	
                    if (data[i] == null) {
	            	String errMsg = "Data element, " + i + ", is null, " +
	            			"which is not allowed.";
	                logger.debug(errMsg);
	                throw new IllegalArgumentException(errMsg);
	            }
                    output[i] = engineDoFinal(data[i], 0, data[i].length);
	        }

	        return output;
       }
        
    if (data.length > 10000) {
        String errMsg = "Too many data elements.  Number of elements passed" +
        		" in: " + data.length + ".  Max number of elements" +
        		" allowed: " + 10000 + ".";
        logger.debug(errMsg);
        throw new IllegalArgumentException(errMsg);
    }

    byte[][] output = new byte[data.length][];
    
    for (int i = 0; i < data.length; i++) {
        if (data[i] == null) {
            String errMsg = "Data element, " + i + ", is null, which is" +
                    " not allowed.";
            logger.debug(errMsg);
            throw new IllegalArgumentException(errMsg);
        }
        if (data[i].length > 256 && operation == encryptOp) {
            String errMsg = "Data length too large.  Length of" +
            		" element, " + i + ", passed in: " + data[i].length + "." +
            		"  Max length of a single data element allowed: " +
            		256 + ".";
            logger.debug(errMsg);
            throw new IllegalArgumentException(errMsg);
        }
        // Output arrays are sized in advance because the bulk reader fills them in place.
        output[i] = new byte[engineGetOutputSize(data[i].length)];
    }

    // After the bulk exchange the cipher is re-initialised, the connection is released with the
    // failure argument false, and the header is kept only on a connection that is still batching.
    sendBulkData(data, output);

    engineInit(_opmode, _key, new SecureRandom());
    connection.setCipher(this);
    if(chainedOps != null)
    {
      NAESessionBase.freeConnectionImpl(chainedOps.getSession(), connection, false);
    }
    else
    {
      NAESessionBase.freeConnectionImpl(_key.getSession(), connection, false);
    }
     
    if((!connection.getBatch()) || (!sendingBatched))
    	{
    		headerSent = false;
    	}
     connection = null;
     resetConnectionState();
    return output;
}

    /**
     * Writes all records as one data block. The data start written with the header serves the
     * first record, each later record gets its own single-data start, and every record is
     * size-prefixed and closed with a single-data end. needDataStart makes the next operation open
     * a new block. An IOException drops the connection and is rethrown; there is no retry here.
     */
    private void sendBulkData(byte[][] inputData, byte[][] outputData)
    throws IOException, XMLException, GeneralSecurityException {
logger.entry();

int retval = -1;
if(connection == null)
{
    ensureConnection();
}
try {
    sendHeaderIfNeeded(false);
    OutputStream os = null;
    
    os = connection.getOutputStream();

    for (int i = 0; i < inputData.length; i++) {

     if(i > 0) {
           //do not send for first input data
        XMLRequest.writeDataSingleStart(os);
       }

       XMLRequest.writeSize(os, inputData[i].length);
       os.write(inputData[i], 0 , inputData[i].length);
       XMLRequest.writeDataSingleEnd(os);
   }                   

   needDataStart = true;
   os.flush();
   retval = processBulkData(outputData);
} catch (IOException ioe) {
   logger.warn("got an IOException: {} retry operation" , ioe);
   resetConnectionState();
   closeConnection();
   throw ioe;
}
logger.exit(retval);


}
    
    /**
     * One shared instance is thrown for every short output buffer found in remoteDoFinal.
     */
    private static final ShortBufferException bufferTooShort = new ShortBufferException("Buffer too short");
    /**
     * Sends the whole input as one small request and reads the full answer. An empty decryption
     * returns 0 without contacting the server. An IOException drops the connection and the loop
     * retries on a new one, while a timeout propagates to the retry loop in remoteDoFinal. The
     * input must fit in the free part of sendBuffer; remoteDoFinal only calls this for 3500 bytes
     * or fewer.
     */
    int doOneShot(byte[] input, int inputOffset,
            int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException,
            BadPaddingException, SocketTimeoutException, IOException, XMLException, GeneralSecurityException {
			logger.entry(new Object[]{"doOneShot"});

			int retval = -1;

			if ((inputLen == 0) && (_opmode == Cipher.DECRYPT_MODE))
			{
				return 0;
			}
			while(true)
			{
                if(connection == null)
                {
						logger.debug("obtain connection");    
                        ensureConnection();
		        }
			try
			{
				// When tweak data is set, inputs under 56 bytes are sent without an IV.
				if (inputLen < 56 && tweakData != null) {
					this.set_iv(null);
				}
                sendHeaderIfNeeded(true);
				if(inputLen >= 4096 - sendBufferCount)
				{
							logger.error("excessive buffer size in doOneShot");
							throw new NAEException("excessive buffer size in doOneShot");
				}

				// The copy keeps sendBufferCount in step with the pending size, while the bytes
				// actually sent are written straight from input.
				System.arraycopy(input, inputOffset, sendBuffer, sendBufferCount, inputLen);
				sendBufferCount += inputLen;
                isOpmodeSupported(inputLen);

				OutputStream os = null;
				if (inputLen < 200000) {
					os = connection.getOutputStream();
				} else { os = connection.getRawOutputStream();
				}

                NAESessionInterface session = _key == null ? chainedOps.getSession() : _key.getSession();
				
				// An optional message comes before the size-prefixed data, which is closed with a
				// single-data end.
				String msg = getCipherMessage();
				if (msg != null) {
					XMLRequest.writeCryptoMessage(os,msg);
				}

					XMLRequest.writeSize(os, inputLen);
					os.write(input, inputOffset, inputLen);

					XMLRequest.writeDataSingleEnd(os);

					// The next request on this connection must open a new data element.
					needDataStart = true;

					os.flush();

				retval = readOutputData(output, outputOffset);
			}
			catch (SocketTimeoutException sx)
			{
				throw sx;
			}
			catch (IOException ioe) {
				logger.warn("got an IOException: {} retry operation" , ioe);
				resetConnectionState();
				closeConnection();
                                logger.debug("Cleaned bad connection");
				continue;
	        }

			break;
		}
			logger.exit("doOneShot"+retval);
			return retval;
	}
    
    
    // Resolve the key against entry in session map and when retrying we need to maunaly set the key version.
    private int restoreKeyToLastMak(NAESessionInterface session,NAEKey key){
    	logger.entry();
    	// A null key gives -1.
    	if(key == null) {
    		return -1;
    	}
    	if(key.isGenericRequest()){
    		key.setKeyVersion(key.maKey);
    	}
    	
		// A generic key is first set to maKey. A known maKey is recorded in the session map and
		// returned. Otherwise the map's last value for the name (or -1) is returned and, for a
		// generic key, applied as its version. Example: generic key "k" with maKey -1 and the map
		// {k=4} gets version 4 and returns 4.
		int lastMak = -1;
        logger.debug("restoreKeyToLastMak Session: " + session);
		if (key.maKey >= 0
				&& session != null && session instanceof NAESession) {
			NAESession naeSession = (NAESession) session;
			Map<String, Integer> maks = naeSession.getMaks();
			String keyName = key.getName();
			maks.put(keyName, key.maKey);
			if (maks.get(keyName) != null) {
				lastMak = maks.get(keyName);
			}
			logger.debug("restoreKeyToLastMak() MAK =" + key.maKey
                     + " session >lastMAK = "
                     + lastMak
                    + " map updated against key: " + keyName);
		} else {
			if(session != null && session instanceof NAESession){
				String keyName = key.getName();
				NAESession naeSession = (NAESession) session;
				Map<String, Integer> maks = naeSession.getMaks(); 
				logger.debug("KeyName: " + keyName + " Maks: " + maks);
				if (maks!= null
						&& maks.size() > 0
						&& maks.get(keyName) != null) {
					lastMak = maks.get(keyName);
				}
			}
			if(key.isGenericRequest()){
			key.setKeyVersion(lastMak);
			}
		}
	logger.exit(lastMak);
	return lastMak;
}
    
    /**
     * Encrypts the input once under each active version of the key, in ascending version order,
     * and joins the outputs; each part carries its own version header. Example: active versions 3
     * and 1 are processed as 1, then 3, with the second part written at the running total.
     */
    protected int handleLocalEncryptAll(byte[] input, int inputOffset, int inputLen,
    		byte[] output,int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException{
		logger.entry();
		NAESessionInterface session = _key.getSession();
		
		
		if(session == null) {
			try {
				session = DalberexProvider.getGlobalSession();
			} catch (IOException e) {
				  logger.error("Error in getting session: "+ e.getMessage());
			} catch (XMLException e) {
				  logger.error("Error in getting session: "+ e.getMessage());
			}
		}
		// The key is bound to a session and restored to its last MAK. Without a positive key
		// version or a positive MAK there is no valid version to encrypt under.
		_key.setSession(session);
		int lastMak = restoreKeyToLastMak(session, _key);
        logger.debug("handleLocalEncryptAll() lastMak: " + lastMak);
        if (!(hasValidKeyVersion()) && lastMak <= 0) {
			throw new NAEException("Key is not valid");
		}

		int encryptAllResult = 0;
                
        if (logger.isDebugEnabled()) {
            logger.debug("...................handleLocalEncryptAll................." + _key.isGenericRequest()+ "operation: "+_key.currentOperation + " encryptAll : " + encryptAll);
            logger.debug("param input.length = {}" , (input == null) ? -1 : input.length);
            logger.debug("param inputOffset = {}" , inputOffset);
            logger.debug("param inputLen = {}" , inputLen);
            logger.debug("param output.length = {}" , (output == null) ? -1 : output.length);
            logger.debug("param outputOffset = {}" , outputOffset);
            logger.debug("at start _sendBufferCount = {}", sendBufferCount);
            logger.debug("at start _sentBytes = {}" , sentBytes);
        }
				
		int keyVersion;
		boolean error = false;
		
		//Caution this may be null
                KeyInfoData[] keyInfoDataList = null;
        	// A shallow copy of the key info is taken before material is fetched, so changes made
        	// by getLocalKey show up when compared with the key's array afterwards. Empty info
        	// triggers one refresh, and a failed refresh sets error.
        	keyInfoDataList = copyKeyInfoArray(_key.keyInfoData);
			if(keyInfoDataList == null || keyInfoDataList.length == 0) {
				try{
					logger.debug("handleLocalEncryptAll keyInfoList Empty, calling keyinfo");
					_key.refreshInfo();
					keyInfoDataList = _key.keyInfoData;
				} catch (NAEException ex) {
					  logger.error("Error in keyInfo in handleLocalEncryptAll: "+ex.getMessage());
					error = true;
				}
			}
			
			NAESession naeSession = null;
			if (session instanceof NAESession) {
				naeSession = (NAESession) session;
			}
			List<Integer> list = new ArrayList<Integer>();
			// Only versions in the Active state take part.
			if(!error && keyInfoDataList != null){
				for (KeyInfoData data : keyInfoDataList) {
					if (data.getKeyVersionState() != null
							&& data.getKeyVersionState().equalsIgnoreCase(
									"Active")) {
						list.add(data.getKeyVersion());
					}
				}
			} else {
			        // Without key info, an NAESession here makes the call throw. Otherwise the
			        // list stays empty and the result is 0.
			        if(naeSession != null){
					  logger.debug("this._key.getName()"+ _key.getName() +"get maks"+naeSession.getMaks());
					  lastMak = naeSession.getMaks().get(_key.getName());
					  logger.error("HandleLocalEncrypt DS Down, Can not get Snapshot: "+lastMak);
					  throw new NAEException("Can not get Key for local Encryption");
				}
				Integer[] integers = list.toArray(new Integer[list.size()]);
			}
	                
			logger.debug("Key Set for encryptAll: " + list);
			keyVersion = -1;
			Collections.sort(list);
			for (int i = 0; i < list.size(); i++) {
				keyVersion = list.get(i);
				try{
					// A new cipher is built for each version and initialised with that version's
					// material.
					localCipher = Cipher.getInstance(algorithm.getAlgorithmName(), Config.s_JCEProvider);
					localInit = false;
					versionedKey = false;
					logger.debug("HandleLocalEncrypt Set key Version to : " +keyVersion+ " Request same from DS or cache");
					_key.setKeyVersion(keyVersion);
					localKeyMaterial = session.getLocalKey(_key);
					logger.debug("Getting size original : "+ _key.keyInfoData.length+" copied one after getLocalKey"+keyInfoDataList.length);
					boolean updated = false;
					// If key info changed during the fetch, the version list is rebuilt, a larger
					// output buffer is allocated and stored in encryptAllBuf for engineDoFinal to
					// read, and the whole method starts again on it.
					if(isKeyDataDifferent(keyInfoDataList,_key.keyInfoData)){
						logger.debug("Update List is needed as keyinfo has been updated");
						refreshEncryptAllList(list, _key.keyInfoData);
						int len = list.size() * engineGetOutputSize(inputLen);
						//reset output len
						output = new byte[len];
						set_encryptAllBuf(output);
						return handleLocalEncryptAll(input, inputOffset, inputLen, output,
								outputOffset);
					}

					LocalKey localKey = NAESession.getLocalKey();
					// When key info is unavailable, versions restricted in the local cache are
					// skipped.
					if(error && localKey!=null && localKey.isRestrictedinLocalCache(keyVersion,_key.getName())){
						//skip it
						continue;
					}
					if(localKeyMaterial == null) {
						logger.error("Cannot get key for local encryption.");
						throw new InvalidKeyException("Cannot get key for local encryption.");
					}
					SecureRandom rng = null;
					if(rng == null) {
						rng = createSecureRandom();
					}
					byte[] iv = null;
					// Same IV rule as initLocalCipher. paramSpec stays on the instance once it is
					// set here.
					if (this.paramSpec == null || ((IvParameterSpec)this.paramSpec).getIV() == null) {
	                    logger.debug("this._paramSpec == null or (IvParameterSpec) _paramSpec).getIV() == null)");
					
							int firstIndex = algorithm.getAlgorithmName().indexOf('/');
							int lastIndex = algorithm.getAlgorithmName().lastIndexOf('/');
							String algMode = null;
							
							if (firstIndex != -1
									&& lastIndex != -1) {
	
							algMode =
									algorithm.getAlgorithmName().substring(
											firstIndex+1, lastIndex);
	                        }
							if(algMode != null && ! algMode.equals("ECB")){
	                        String keyName = _key.getName();
	                        keyName = keyName + "#" + _key.getKeyVersion();
							iv = session.getLocalDefaultIV(keyName);
							if(iv == null) {
		                        iv = getDefaultIv();
		                    }
							this.paramSpec = new IvParameterSpec(iv);
							}
					}
					else {
	                    logger.debug("iv is set ");
						iv = (((IvParameterSpec) this.paramSpec).getIV());
					}
					
					if (Config.s_fipsMode)
					{
						if (!algorithm.getAlgorithmName().startsWith("AES")) {
                            logger.error("Local encryption failed with FIPS provider. {} algorithm is not supported in FIPS mode.", algorithm.getAlgorithmName());
	    		        	throw new NAEException("Local encryption failed with FIPS provider. "+ algorithm.getAlgorithmName() + " algorithm is not supported in FIPS mode.");
	    		        }			
	
						fu = FipsUtility.getInstance();
						initFips(fu,session);

						if (_opmode == Cipher.ENCRYPT_MODE)
						{
							fu.encrypt_init(localKeyMaterial.getEncoded(), algorithm.getAlgorithmName(), iv);
						}
						else
						{
							fu.decrypt_init(localKeyMaterial.getEncoded(), algorithm.getAlgorithmName(), iv);
						}
					}					
						logger.debug("handleLocalEncryptAll init with "+localKeyMaterial);
						localCipher.init(_opmode, localKeyMaterial, this.paramSpec, rng);
						localInit = true;
				} catch (NoSuchAlgorithmException e) {
		            logger.error("Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
		            throw new NAEException(Config.s_JCEProvider + ": " + e.getMessage());
		        } catch (NoSuchPaddingException e) {
		       	 	logger.error("Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
		            throw new NAEException(Config.s_JCEProvider + ": " + e.getMessage());
		        } catch (NoSuchProviderException e) {
		        	logger.error("Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
		            throw new NAEException(Config.s_JCEProvider + ": "+ e.getMessage());
		        } catch (FipsException e) {
		        	logger.error("Local encryption failed with FIPS provider. {}", e);
		            throw new NAEException(e);
		        } catch (InvalidKeyException e) {
							e.printStackTrace();
						} catch (InvalidAlgorithmParameterException e) {
							e.printStackTrace();
						}
				// The first part is written at outputOffset and later parts at the running total.
				if (encryptAllResult == 0) {
						encryptAllResult += doHandleLocalEncryptAll(input, inputOffset, inputLen, output,
								outputOffset);
						logger.debug("encryptAllResult: "+encryptAllResult);
					} 
					else {
						encryptAllResult += doHandleLocalEncryptAll(input, inputOffset, inputLen, output,
								encryptAllResult);
						logger.debug("encryptAllResult: "+encryptAllResult);
					}
			}
		return encryptAllResult;
	}
    
    /**
     * True when the arrays differ in length, or when a version that is Active in the snapshot has
     * a different non-null state in the current array. Example: the snapshot has version 2 Active
     * and the key now reports version 2 Deactivated, which gives true.
     */
    protected boolean isKeyDataDifferent(KeyInfoData[] keyInfoDataList,KeyInfoData[] _keyInfoDataList){
    	
		logger.entry(new Object[]{"isKeyDataDifferent"});
    
		if(_keyInfoDataList.length != keyInfoDataList.length ){
    		return true;
    	}
		
		for (KeyInfoData data : keyInfoDataList)
		{
			if(data.getKeyVersionState() != null && data.getKeyVersionState().equalsIgnoreCase("Active")) {
				int version = data.getKeyVersion();
				for (KeyInfoData thisData : _keyInfoDataList) {
				    if(thisData.getKeyVersion() == version) {
						if(thisData.getKeyVersionState() != null && !data.getKeyVersionState().equalsIgnoreCase(thisData.getKeyVersionState())) {
						    logger.debug("isKeyDataDifferent() key state Data is changes, need to change existing list");
							return true;
						}
					}
				}
			}

		}
		logger.exit("isKeyDataDifferent");
		return false;
	}
    
    /**
     * Rebuilt in place, so the caller's list sees the new sorted set of active versions.
     */
    private void refreshEncryptAllList(List<Integer> list,KeyInfoData[] _keyInfoDataList) {
    	logger.entry(new Object[]{"updateEncryptAllList"});
		list.clear();
		for (KeyInfoData data : _keyInfoDataList) {
			if (data.getKeyVersionState() != null
					&& data.getKeyVersionState().equalsIgnoreCase("Active")) {
				list.add(data.getKeyVersion());
			}
		}
		Collections.sort(list);
    	logger.exit("List Updated: "+ list);
    }
    
    /**
     * Shallow copy: the elements are shared. A null array and an empty array both give null.
     */
    private KeyInfoData[] copyKeyInfoArray(KeyInfoData[] _keyInfoDataList) {
    	if(_keyInfoDataList != null && !(_keyInfoDataList != null && _keyInfoDataList.length == 0)){
    		KeyInfoData[] copyData = new KeyInfoData[_keyInfoDataList.length];
    	    System.arraycopy(_keyInfoDataList, 0, copyData, 0, _keyInfoDataList.length);
    	    logger.debug("copyDataList: Copied Array: "+copyData);
    		return copyData;
    	}
		return null;
	}
	/**
	 * Finishes one version of an encrypt-all operation. Without FIPS, a NoPadding algorithm gets
	 * zero-padded input unless the key is being reused: AES up to a multiple of 16, DES and DESede
	 * up to a multiple of 8. Example: 20 AES bytes become 32, with 12 zero bytes. The version
	 * header is then added and headerWritten cleared, so every version's part gets its own header.
	 */
	protected int doHandleLocalEncryptAll(byte[] input, int inputOffset, int inputLen,
    		byte[] output,int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {
    	logger.entry();
    	int ret = 0;
    	if (logger.isDebugEnabled()) {
            
    		if(_key!=null){
                logger.debug("...................doHandleLocalEncryptAll................."+initialized+ "operation: "+_key.currentOperation + " encryptAll : " + encryptAll);
    		}
            logger.debug("param input.length = {}" , (input == null) ? -1 : input.length);
            logger.debug("param inputOffset = {}" , inputOffset);
            logger.debug("param inputLen = {}" , inputLen);
            logger.debug("param output.length = {}" , (output == null) ? -1 : output.length);
            logger.debug("param outputOffset = {}" , outputOffset);
            logger.debug("at start _sendBufferCount = {}" , sendBufferCount);
            logger.debug("at start _sentBytes = {}" , sentBytes);
        }
		if (input == null) {
			input = emptyBytes;
		}
		if (localCipher != null) {
			byte[] ciphertext = null;
			byte[] iv = null;
				try {
					if (Config.s_fipsMode)
    					{
    						
    						if (!algorithm.getAlgorithmName().startsWith("AES")) {
                                logger.error("Local encryption failed with FIPS provider. {} algorithm is not supported in FIPS mode.", algorithm.getAlgorithmName());
        	    		        	throw new NAEException("Local encryption failed with FIPS provider. "+ algorithm.getAlgorithmName() + " algorithm is not supported in FIPS mode.");
        	    		        }		 		        		
						
    		                ret = fu.crypto_final(input, inputOffset, inputLen, output, outputOffset);
    					}
    				else{
    					String s = algorithm.getAlgorithmName();
    			            byte[] paddedInput = input;
    			            if (s.indexOf("NoPadding") != -1 && !sameKey){
    			               String alg = _key.getAlgorithm();
    			               if (alg.equalsIgnoreCase("AES") && (inputLen % 16 != 0)){
    			                    int newLen = (inputLen / 16 + 1) * 16;
    			                    paddedInput = new byte[newLen];
    			                    System.arraycopy(input, 0, paddedInput, 0, input.length);
    			                    inputLen = newLen;
    			               }
    			               else if ((alg.equalsIgnoreCase("DES") || alg.equalsIgnoreCase("DESede")) && inputLen % 8 != 0){
    			                    int newLen = (inputLen / 8 + 1) * 8;
    			                    paddedInput = new byte[newLen];
    			                    System.arraycopy(input, 0, paddedInput, 0, input.length);
    			                    inputLen = newLen;
    			               }

    			            }
    			            logger.debug("2 headerRead && (ciphertext != null doFinal");
    			            ret = localCipher.doFinal(paddedInput, inputOffset, paddedInput.length, output, outputOffset);
    			            logger.debug("Return value: "+ ret);
    				}
    	    		        logger.info("["+ null + "] [" + "-" +"]" +" ["+ (_key.getSession() != null ? _key.getSession().getUser() : "")+ "]" + " [" + null + "] [" + "op=" + "CryptFinal" + "] [" + describeKey(_key) + "] " + "Success");
                                headerRead = false;
                                if(_opmode == Cipher.ENCRYPT_MODE) {
                                        if(!headerWritten){
                                                logger.debug("write header");
                                                ret = writeVersionHeader(_key.getKeyVersion(), output, outputOffset, ret);
                                        }
                                }
                                headerWritten = false;
                                // FIPS encryption re-initialises the utility after the final step,
                                // so it is ready for the next call.
                                if (Config.s_fipsMode)
                                {
    
                                	if (!algorithm.getAlgorithmName().startsWith("AES")) {
    				   	     		logger.error("Local encryption failed with FIPS provider. {} algorithm is not supported in FIPS mode.", algorithm.getAlgorithmName());
    			    		        	throw new NAEException("Local encryption failed with FIPS provider. "+ algorithm.getAlgorithmName() + " algorithm is not supported in FIPS mode.");
                                	}   
                                	
    				    if (_opmode == Cipher.ENCRYPT_MODE)
    				    {
    				    	if(paramSpec!=null)
    						iv = (((IvParameterSpec) paramSpec).getIV());
    				    	fu.encrypt_init(localKeyMaterial.getEncoded(), algorithm.getAlgorithmName(), iv);
    				    }
                                    }
                                logger.debug("return: engineDoFinal2");
    				return ret;
		} catch (FipsException e) {
            logger.error("Local encryption failed with FIPS provider. {}", e);
            throw new NAEException(e);
        } 
	}
		
	return ret;
    }
	
	/**
	 * For decryption with a specific key name such as "k#2", the stored version must equal the
	 * numeric suffix, so "k#2" with version 3 throws. Generic keys, names without '#' and
	 * non-numeric suffixes pass.
	 */
	private void checkVersionMismatch(){
	        String name = _key.getOrgName();
	        int index = name.indexOf('#');
                if(logger.isDebugEnabled()) {
                        logger.debug("differentVersionCheck isGenericFlag : "+ _key.isGenericRequest() );
                }
			if (_opmode == Cipher.DECRYPT_MODE && index !=-1
					&& !_key.isGenericRequest() && isNumeric(name.substring(index+1))) {
				int tmpVersion = Integer.parseInt(name.substring(index+1));
				if (_key.keyVersion != tmpVersion) {
					logger.error("Error Not a Valid version", "version");
					throw new NAEException("Local decryption failed ,Data encrypted with different key version");
				} 
			} 
	}

   
    /**
     * Completes an operation. FPE algorithms always go remote. Encrypt-all with caching runs
     * locally for exportable keys or when key info failed, and remotely otherwise; asymmetric keys
     * are rejected. Other cached operations finish through the local cipher, with decryption
     * reading the version header and loading key material first; everything else goes to
     * remoteDoFinal.
     */
    @Override
    public int engineDoFinal(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws ShortBufferException,
            IllegalBlockSizeException, BadPaddingException {
    	
    	logger.entry();
        byte[] ciphertext = null;
        
    	 if (logger.isDebugEnabled()) 
         {
    		 if(_key!=null){
    			 logger.debug("...................engineDoFinal 2................."+initialized+ "operation: "+_opmode + " encryptAll : " + encryptAll);
 	           
 	            logger.debug("Key state now  : "+_key );
 	            }
 	        logger.debug("param input.length = {}" , (input == null) ? -1 : input.length);
             logger.debug("param inputOffset = {}" , inputOffset);
             logger.debug("param inputLen = {}" , inputLen);
             logger.debug("param output.length = {}" , (output == null) ? -1 : output.length);
             logger.debug("param outputOffset = {}" , outputOffset);
             logger.debug("at start _sendBufferCount = {}" , sendBufferCount);
             logger.debug("at start _sentBytes = {}" , sentBytes);
         }
		
         // Nulling the local cipher makes FPE algorithms always use the server.
         if(algorithm !=null && algorithm.getAlgorithmName().startsWith("FPE")) {
            localCipher = null;
        }
         
        final int initialInputLen = inputLen;
        
        if(encryptAll && operation == encryptOp && isKeyCacheEnabled())
        {
        	if(!_key.isSymmetric()){
        		throw new NAEException("EncryptAll with Asymetric key, Operation Not Supported");
        	} else if(isKeyInfoError() || _key.isExportable())
            {
                return handleLocalEncryptAll(input, inputOffset, inputLen,
                                output,outputOffset);
            }
            else if(!_key.isExportable()){
                logger.warn("Key is not Exportable doing operation remotely #all");
            }
            // A non-exportable key goes to the server: the remote state is built and the local
            // cipher dropped.
            initRemoteCipher();
            localCipher = null;
        }
        
        if (!initialized  && !encryptAll) {			
        	logger.debug("engineDoFinal2() initilizeCipher");    		
    		initLocalCipher();
		
		}
        
        // Cleared now, so the next operation rebuilds the local cipher whatever the outcome of
        // this one.
        initialized = false;
        
		if (input == null) {
			input = emptyBytes;
		}
		
		if (localCipher != null) {
			byte[] iv = null;
			try {

				//Below block will execute only once
                if(_opmode == Cipher.DECRYPT_MODE && !localInit) {	
        			
                	logger.debug(".................DECRYPT MODE......................");
        			NAESessionInterface session = _key.getSession();
        			
        			if(session == null)  
        				session = DalberexProvider.getGlobalSession();
        			
        			String name = _key.getName();
        			NAEKey key = null;
        			
        			// The private-key branch also copies the encrypt-all flag onto the fetched
        			// key.
        			if (_key instanceof NAESecretKey)
        				key = NAEKey.getSecretKey(name, session);
					else if (_key instanceof NAEPublicKey) {
						key = NAEKey.getPublicKey(name, session);
					} else {
						key = NAEKey.getPrivateKey(name, session);
						if (_key != null) {
							key._encryptAll = _key._encryptAll;
						}
					}
        				
        			Key encKey = null;
        			
        			int thisKeyVersion=-1;
        			try{
	        			thisKeyVersion = _key.getKeyVersion();
	        		} catch (NAEException ex) {
	        			  logger.error("DECRYPT MODE: Error in getting KeyVersion: "+ ex.getMessage());
	        		} catch (InvalidParameterException ex) {
	        			  logger.error("DECRYPT MODE: Error in getting KeyVersion: "+ ex.getMessage());
	        		}
        				
	        		if (name != null || thisKeyVersion != 0)
	        		{
						int version = -1;
							if (thisKeyVersion == 0)
	        			{
							ciphertext = new byte[inputLen];
	        			}
	        			else
	        			{
	        				// Input no longer than the header holds no ciphertext; for example, 3
	        				// bytes give a size of 0. A non-exportable key sends it to the server;
	        				// otherwise 0 is returned.
	        				int size = inputLen - VERSIONED_HEADER_SIZE;
	        				
	        				if(size <= 0)
	        				{
	        					if((!isKeyInfoError() && !_key.isExportable()
                                && operation == decryptOp)) {
	        					return remoteDoFinal(input, inputOffset, initialInputLen, output, outputOffset,false);
	        				}
	        					else{
	        						return 0;
	        					}
	        				}
	        				ciphertext = new byte[size];
	        				version = readVersionHeader(input,inputOffset, inputLen, ciphertext);
	        				logger.debug("ReadHeader:::::::::::::::::::::: "+version);
	        			}

	        			if (version > 0)
	        			{
	        			logger.debug("this key version "+thisKeyVersion+" Header Version info: "+version);
	        				
	        				if (version != thisKeyVersion)
	        				{
	        					logger.debug("Setting Keyversion and calling resetinfo");
	        					// Switches to the header's version. Unlike engineUpdate, key info
	        					// is not reloaded here.
	        					_key.setKeyVersion(version);
	        					
	        				} 
	        				inputLen -= VERSIONED_HEADER_SIZE;
	        				
	        				versionedKey = true;
	        				headerRead = true;
	        			logger.debug(".............ATTEMPT 2....DECRYPT MODE......................");
	        				// The header's version must agree with any version named in the key
	        				// name.
	        				checkVersionMismatch();
		                	localKeyMaterial = session.getLocalKey(_key);
                                        logger.debug(".............ATTEMPT 2....DECRYPT MODE DONE key STATE.........."+_key);
                    		if(localKeyMaterial == null) {
                    			logger.error("Cannot get key for local encryption.");
				                if(!isKeyInfoError() && (!_key.isExportable() && operation == decryptOp)) {
                                        // Remote encryption
			                        logger.warn("Key is not Exportable doing operation remotely");
				                versionedKey = true;
				                headerRead = false;
                                        	return remoteDoFinal(input, inputOffset, initialInputLen, output, outputOffset,true);
                                		}
                                		else{
                    				throw new InvalidKeyException("Cannot get key for local encryption.");
                    			}
                    		}
	        				
	        			}
	                	else {
	                		// Without a header, the key is used at version 0.
	                		logger.debug(".............ATTEMPT 3....DECRYPT MODE NON VERSIONED KEY......................");
	                		_key.setKeyVersion(0);
	                		checkVersionMismatch();
	                		localKeyMaterial = session.getLocalKey(_key);
	                		if(localKeyMaterial == null) {
	                			logger.error("Cannot get key for local encryption.");
					                if(!isKeyInfoError() && (!_key.isExportable()
                                                           && operation == decryptOp)) {
	                				logger.warn("Key is not Exportable doing operation remotely");
	                				// Remote encryption
					                headerRead = false;
                                                        return remoteDoFinal(input, inputOffset, initialInputLen, output, outputOffset,true);
	                        			}
	                        			else{
	                    				throw new InvalidKeyException("Cannot get key for local encryption.");
	                        			}
	                        		}
	                        }
	        		}
	        		// Last check: unless the same key is being reused with material already
	        		// loaded, material is fetched again after the version check. Material that is
	        		// still missing is an error.
	        		if (encKey == null) {
	        			name = null;
	        			
	        			if (!sameKey
	        					|| localKeyMaterial == null) {
	        				logger.debug("encKey == null check ");
	        				
	        				checkVersionMismatch();	  

	                		localKeyMaterial = session.getLocalKey(_key);
	        			}
	            		if(localKeyMaterial == null) {
			                	throw new InvalidKeyException("Cannot get key for local encryption.");
	            		}
	        		}
					SecureRandom rng = createSecureRandom();
					
					// The IV comes from the parameters or from the defaults, as in engineUpdate.
					if (paramSpec == null) {
                        
						int firstIndex = algorithm.getAlgorithmName().indexOf('/');
						int lastIndex = algorithm.getAlgorithmName().lastIndexOf('/');
						String algMode = null;
						
						if (firstIndex != -1 && lastIndex != -1) {
                            algMode = algorithm.getAlgorithmName().substring(firstIndex+1, lastIndex);
                        }
						if(algMode != null && ! algMode.equals("ECB")){
						String keyName = _key.getName();
						keyName = keyName + "#" + _key.getKeyVersion();
						iv = session.getLocalDefaultIV(keyName);
						if(iv == null) {
							iv = getDefaultIv();
	                    }
						paramSpec = new IvParameterSpec(iv);
						}
						
						
					}
					else {
						iv = (((IvParameterSpec) paramSpec).getIV());
					}
					if (Config.s_fipsMode)
					{
						if (!algorithm.getAlgorithmName().startsWith("AES")) {
	    		                       logger.error("Local encryption failed with FIPS provider. {}  algorithm is not supported in FIPS mode.", algorithm.getAlgorithmName());
	    		        	       throw new NAEException("Local encryption failed with FIPS provider. "+ algorithm.getAlgorithmName() + " algorithm is not supported in FIPS mode.");
	    		                }			
		    				
						fu = FipsUtility.getInstance();
						
						initFips(fu, session);
						
						if (_opmode == Cipher.ENCRYPT_MODE)
						{
							
							fu.encrypt_init(localKeyMaterial.getEncoded(), algorithm.getAlgorithmName(), iv);
						}
						else
						{
							
							fu.decrypt_init(localKeyMaterial.getEncoded(), algorithm.getAlgorithmName(), iv);
						}
					}
						if (localKeyMaterial != null)
							logger.debug("Decrypt: local init done: "+localKeyMaterial.getEncoded()+" other: "+localKeyMaterial.getFormat()+" _encKey: "+localKeyMaterial.getAlgorithm());
						localCipher.init(_opmode, localKeyMaterial, paramSpec, rng);

					    localInit = true;        			
					}
					int ret = 0;
					// Data known to be versioned whose header was not read in this call is
					// stripped here.
					if (versionedKey && !headerRead) {
						logger.debug("versionedKey && !headerRead");
						ciphertext = new byte[inputLen - VERSIONED_HEADER_SIZE];
						readVersionHeader(input,inputOffset, inputLen, ciphertext);	
						headerRead = true;
					} 
					if (headerRead && ciphertext != null) {
						if (Config.s_fipsMode)
    					{
							if (!algorithm.getAlgorithmName().startsWith("AES")) {
	    		                        logger.error("Local encryption failed with FIPS provider. {} algorithm is not supported in FIPS mode.", algorithm.getAlgorithmName());
	    		        	        throw new NAEException("Local encryption failed with FIPS provider. "+ algorithm.getAlgorithmName() + " algorithm is not supported in FIPS mode.");
	    		                }		        		
    						
							ret = fu.crypto_final(ciphertext, 0 , ciphertext.length, output, outputOffset);
    					}
						else {
							ret = localCipher.doFinal(ciphertext, 0 , ciphertext.length, output, outputOffset);
							}
					} else {
						if (Config.s_fipsMode)
						{
							if (!algorithm.getAlgorithmName().startsWith("AES")) {
                                logger.error("Local encryption failed with FIPS provider. {} algorithm is not supported in FIPS mode.", algorithm.getAlgorithmName());
	    		                	throw new NAEException("Local encryption failed with FIPS provider. "+ algorithm.getAlgorithmName() + " algorithm is not supported in FIPS mode.");
	    		                }

							ret = fu.crypto_final(input, inputOffset , inputLen, output, outputOffset);
						}
						else {
                                                String s = algorithm.getAlgorithmName();
							byte[] input2 = input;
                                                	logger.debug("input2 : "+input2.length);
				            // Unversioned data is finished as given.
				            ret = localCipher.doFinal(input2, inputOffset, inputLen, output, outputOffset);
						}						
					}

                                        logger.info("["+ null + "] [" + "-" +"]" + " ["+ (_key.getSession() != null ? _key.getSession().getUser() : "")+ "]" + " [" + null + "] [" + "op=" + "CryptFinal" + "] [" + describeKey(_key) + "] " + "Success");
					headerRead = false;

					// The header goes in front of the whole output unless an update already wrote
					// it; headerWritten then restarts for the next operation.
					if(_opmode == Cipher.ENCRYPT_MODE) {
						if(!headerWritten){
							logger.debug("write header");
							ret = writeVersionHeader(_key.getKeyVersion(), output, outputOffset, ret);
						}
					}
					
					headerWritten = false;
                                    // In FIPS mode the utility is initialised again in the current
                                    // direction, so it can serve the next operation.
                                    if (Config.s_fipsMode)
                                    {
    
                                    	if (!algorithm.getAlgorithmName().startsWith("AES")){
                    		       		logger.error("Local encryption failed with FIPS provider. {} algorithm is not supported in FIPS mode.", algorithm.getAlgorithmName());
	    		                	throw new NAEException("Local encryption failed with FIPS provider. "+ algorithm.getAlgorithmName() + " algorithm is not supported in FIPS mode.");
                                    	}   
				    if (_opmode == Cipher.ENCRYPT_MODE)
				    {
				    	if(paramSpec!=null)
				    		iv = (((IvParameterSpec) paramSpec).getIV());
				    	fu.encrypt_init(localKeyMaterial.getEncoded(), algorithm.getAlgorithmName(), iv);
				    }
				    else
				    {
				    	if(paramSpec!=null)
				    		iv = (((IvParameterSpec) paramSpec).getIV());
				    	fu.decrypt_init(localKeyMaterial.getEncoded(), algorithm.getAlgorithmName(), iv);
				    }
                                }
	                                logger.debug("return: engineDoFinal2");
	        		return ret;
	               
			}catch (NoSuchAlgorithmException e) {
                logger.error("Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
                throw new NAEException(e);
            } catch (NoSuchProviderException e) {
                logger.error("Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
                throw new NAEException(e);
            } catch (IOException e) {
                logger.error("Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
                throw new NAEException(e);
            } catch (XMLException e) {
                logger.error("Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
                throw new NAEException(e);
                 }catch (InvalidKeyException e) {
                    logger.error("Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
                    throw new NAEException(e);
                } catch (InvalidAlgorithmParameterException e) {
                    logger.error("Local encryption failed with {} provider. {}", Config.s_JCEProvider, e);
                    throw new NAEException(e);
                } catch (FipsException e) {
                    logger.error("Local encryption failed with FIPS provider. {}", e);
                    throw new NAEException(e);
                }
        		 
		}
		// With no local cipher, the operation finishes on the server.
		int result = 0;
	    logger.debug("...................engineDoFinal 2 REMOTE.................");
		result = remoteDoFinal(input, inputOffset, initialInputLen,
				output, outputOffset,true);
	    logger.debug("...................engineDoFinal 2 REMOTE END................." + result);
		logger.exit(Integer.valueOf(result));
		return result;
    	
   }
    
    /**
     * Builds the remote state that engineInit skips when key caching is on, for a cached-key
     * operation that must use the server. Parameter errors from initCipherState are printed, not
     * thrown. It then recomputes the hash code and hash key, clears connection state and binds a
     * session, as engineInit does.
     */
    private void initRemoteCipher()
	{
            logger.debug("remoteCipherInit");

		try
		{
			initCipherState(_opmode, _key, paramSpec);
		}
		catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}		

		if(paramSpec instanceof NAEIvAndDbColumnIdParameterSpec)
        {
            dbColumnId = ((NAEIvAndDbColumnIdParameterSpec)paramSpec).getDbColumnId();
            if(dbColumnId != null)
            {
                logger.debug("dbColumnId = {}" , dbColumnId);
                dbColumnIdBytes = DalberexProvider.toByteArray(dbColumnId);
            }
        }
		hashCodeCache = _opmode;
        if(_key != null)
        {
            hashCodeCache += _key.keyName.hashCode();
            if(_key.isVersioned())
            {
                    Integer version = null;
                    if(_key.keyVersion == -1)
                    {
                            version = new Integer(_key.getKeyVersion());
                    }
                    else
                    {
                            version = new Integer(_key.keyVersion);
                    }
                    hashCodeCache += version.hashCode();
            }
        }
        if(algorithm != null)
        {
            hashCodeCache += algorithm.hashCode();
        }
        if(chainedOps != null)
        {
            hashCodeCache += chainedOps.hashCode();
        }
        if(dbColumnId != null)
        {
            hashCodeCache += dbColumnId.hashCode();
        }

        hashKey = new HashKey(_opmode, _key, chainedOps, dbColumnId, algorithm, iv, tweakAlgorithm + tweakData);
        resetConnectionState();
        NAESessionInterface session = null;
        if(chainedOps != null)
        {
                session = chainedOps.getSession();
        }
        else
        {
                session = _key.getSession();
        }
        
        try
        {
            if(session != null)
            {
                session.closeTimedoutConnections();
            }
            else
            {
                if(_key != null)
                {
                    session = DalberexProvider.getGlobalSession();
                    _key.setSession(session);
                }
                else if(chainedOps != null)
                {
                    session = DalberexProvider.getGlobalSession();
                    chainedOps.session = session;
                }
            }
        }
        catch (IOException ex) {
        	logger.error("Cannot get global session {}" , ex);
            throw new NAEException(ex);
        } catch (XMLException ex) {
        	logger.error("Cannot get global session {}" , ex);
        }
          
        logger.exit();
	}
	
	/**
	 * True only for a readable version above 0; a failed lookup gives false.
	 */
	private boolean hasValidKeyVersion()
	{
		int thisKeyVersion=-1;
		try{
			thisKeyVersion = _key.getKeyVersion();
		} catch (NAEException ex) {
			logger.error(" Error in getting KeyVersion: "+ ex.getMessage());
			return false;
		} catch (InvalidParameterException ex) {
			logger.error(" Error in getting KeyVersion: "+ ex.getMessage());
			return false;
		}
		if (thisKeyVersion > 0) {
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Integer.parseInt decides: "12" and "-1" pass, while "1a" and values outside the int range
	 * fail.
	 */
	private boolean isNumeric(String substring) {
		
		try {
			Integer.parseInt(substring);
			return true;
		}
		catch(NumberFormatException nfe){
			return false;
		}
                
	}
     
    /**
     * Finishes the operation on the server, with one attempt per server IP and at least one
     * attempt. Only socket timeouts lead to another attempt; other failures reset state, drop the
     * connection and throw. If every attempt times out, an NAEException reports it. Example: 3 IPs
     * and three timeouts give three attempts, then the exception.
     */
    protected int remoteDoFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset, boolean invokeDoFinal)
			throws ShortBufferException, IllegalBlockSizeException,
			BadPaddingException {
		
		int numberOfRetry = Math.max(1, getLoadBalancerIpCount());
		int result = 0;
		
		while(numberOfRetry -- > 0)
		{
			logger.info("Number of retries left: "+numberOfRetry);
			logger.entry();
	        int retVal=0;
	        logger.debug("...................remoteDoFinal.................");
	        logger.debug("remoteDecryption: " + updated);
	        // A cached-key decryption that ends up here builds the remote state once. When called
	        // from doFinal with no earlier update, remoteInit is cleared so the next operation
	        // builds it again.
	        if(isKeyCacheEnabled() && operation == decryptOp){
	        	logger.debug("remoteDecryption cache enabled , doing remote ops as key is made non exportable");
	            if(!remoteInit){
	                initRemoteCipher();
	                remoteInit = true;
				}
	            //if invoked from update call doFinal
	            if(invokeDoFinal && !updated){
	                       logger.debug("We are reseting the remote init");
	                       remoteInit = false;
	            }
			}
	    	try{
		        	  
		    	  // The free output space must cover engineGetOutputSize for this input.
		    	  if(output.length - outputOffset < engineGetOutputSize(inputLen))
		                {
		                    logger.error("Output buffer is too short.");
		                    throw bufferTooShort;
		                }
		                if( connection != null && connection.isClosed() )
		    	   {
		    		 closeConnection();
		    	   }
		                if(connection == null)
		                {
		        		ensureConnection();
		        		setupConnection();
		                }
		                logger.debug("Send request to NAE Server {}", connection.getIPAddress());
		                String sOpToLog;
		                
		               // With no earlier update, inputs of up to 3500 bytes go as a single request
		               // when the connection supports it.
		               if(!updated && inputLen <= 3500 && connection.supportsOneShot()) {
		                // If the update is not invoked and the length of the input data is small, use do one shot for efficiency
		                    sOpToLog = "Crypt";
		                        retVal = doOneShot(input, inputOffset, inputLen, output, outputOffset);
		                        logger.debug("doOne Shot return : "+retVal);
		                        NAESessionInterface session = _key == null ? chainedOps.getSession() : _key.getSession();
		                        
		                        logger.debug("After Session: ");
	                            
		                }
	                    else {
		                    sOpToLog = "CryptFinal";                    
		                    // On the streaming path, engineUpdate sends all whole chunks and
		                    // returns the bytes the server has answered so far; -999 marks a
		                    // timeout.
		                    retVal = engineUpdate(input, inputOffset, inputLen, output, outputOffset);//This will set the header and data start if update was invoked before.
		                    if(retVal == -999)
		                    {
		                    	throw new SocketTimeoutException("Socket time out error in remote update");
		                    }
		                    // If no header was sent, nothing is pending on the server, so the
		                    // bytes produced so far are the whole result.
		                    if(!headerSent)
		                    {
		        		return retVal;
		                        }
		                    
		                    outputOffset += retVal;
		                    // The subclass checks the size of the leftover bytes before they are
		                    // sent.
		                    isOpmodeSupported(sendBufferCount);
		                    OutputStream os = null;
		                    
		                    if (sendBufferCount < 200000)
		                    {
	                        os = connection.getOutputStream();

		                    } else  {
	                        os = connection.getRawOutputStream();
		                    } 
		                    
		                    // The leftover buffered bytes follow the optional message. The data
		                    // end then closes the request, and the rest of the output is read.
		                    if(sendBufferCount != 0)
		                    {
		                        NAESessionInterface session = _key == null ? chainedOps.getSession() : _key.getSession();
					   String msg = getCipherMessage();
					   if (msg != null){
					        XMLRequest.writeCryptoMessage(os,msg);
					   }
		                        XMLRequest.writeSize(os, sendBufferCount);
		                        os.write(sendBuffer, 0, sendBufferCount);
		                    }
                                
		                    XMLRequest.writeDataEnd(os);
		                    needDataStart = true;
		                    os.flush();	                    
			
		                    retVal += readOutputData(output, outputOffset);	                    
		                }                

	                    NAESessionInterface session = _key == null ? chainedOps.getSession() : _key.getSession();
	                    
	                   logger.info("["+ connection.getLogString() + "] [" + "-" + "] [" + (session != null ? session.getUser() : "") + "] [" + connection.getConnectionID() + "] [" + "op=" + sOpToLog + "] [" + describeKey(_key) + "] " + "Success");
		    	                
		              // On success the connection records this cipher for the batch check in
		              // setupConnection and goes back to the session. The header is kept only if
		              // the connection is still batching.
		              connection.setCipher(this);
		                if(chainedOps != null)
		                {
		                  NAESessionBase.freeConnectionImpl(chainedOps.getSession(), connection, false);
		                }
		                else
		                {
		                  NAESessionBase.freeConnectionImpl(_key.getSession(), connection, false);
	                    }
	                    
		                if((!connection.getBatch()) || (!sendingBatched))
	                	{
		            		headerSent = false;
	                	}
		                connection = null;
		    	        resetConnectionState();                    
		                logger.debug("returning doOneshot remoteDoFinal");
		                logger.exit(retVal);                    
	                    return retVal;
	        }
			catch (SocketTimeoutException ste) {
				resetConnectionState();
		    	closeConnection();
		    	logger.error("Got time out error. {}",ste);	
		    	// -998 marks a timeout; the loop tries again while attempts remain.
		    	result = -998;
			} catch (ShortBufferException sx) {
			            resetConnectionState();
			            closeConnection();
			            logger.error("Read error: {}" , sx);
			            throw sx;
			        } catch (GeneralSecurityException ex) {
			            resetConnectionState();
			            closeConnection();
			    		logger.error("Crypto error: {}", ex);
			    		
			    		// Block size errors keep their type, padding-type errors become
			    		// BadPaddingException, and other security errors become NAEException.
			    		if (ex instanceof IllegalBlockSizeException) {
			    			IllegalBlockSizeException ibs = new IllegalBlockSizeException(ex.getMessage());
			    			if ( ex.getCause() !=null ){
			    				ibs.initCause(ex.getCause());
			    			}
			    			throw ibs;
			    		} else if (ex instanceof NoSuchPaddingException) {
			    			BadPaddingException bpe = new BadPaddingException(ex.getMessage());
			    			if ( ex.getCause() !=null ){
			    				bpe.initCause(ex.getCause());
			    			}
			    			throw bpe;
			    		} else {
			    			throw new NAEException(ex);
			    		}
			    		
			        } catch(IOException ioe) {
		                    resetConnectionState();
		                    closeConnection();
		                    logger.error("Read error: {}", ioe);
		                    NAEException.throwChainedException("Read error", ioe);
		                    return -1;
			        }
			        catch(NAEException neae)	    		    	
			        {
			        	resetConnectionState();
			    		closeConnection();
			    		logger.error("Error {}",neae);
			    		throw neae;
			        }  catch(Exception xme) {
			            resetConnectionState();
			            closeConnection();
			            logger.error("Error {}" , xme);
			            NAEException.throwChainedException("Error", xme);
			            return -1;
			        }

			
		}
		if(result == -998){
			throw new NAEException("Crypto failed due to time out.");
		}
		
		return result;		   
    }

	/**
	 * Set by enforcePolicy when key info could not be loaded; read through isKeyInfoError.
	 */
	private boolean keyInfoError = false;
	/**
	 * Set by getOperations whenever it builds an encrypt-all request.
	 */
	private boolean encryptAllHeader = false;

	/**
	 * Sends the crypto request header once per connection; after that it only opens new data
	 * elements. The full path writes the header for getOperations under a new request ID and
	 * starts a batch when the connection supports one and there are no chained operations. It then
	 * opens a single or streaming data element, adds the hex IV in batch mode, flushes, and waits
	 * for the header response, so data is only sent after the header is accepted.
	 */
	private void sendHeaderIfNeeded(boolean oneShot)
    throws SocketTimeoutException, IOException, XMLException, GeneralSecurityException {

	logger.entry();
	OutputStream os = connection.getOutputStream();
        logger.debug("sendHeaderIfNeeded() encryptAll: "+encryptAll + " encryptAllHeader: "+encryptAllHeader+" sentHeader: "+headerSent+"_needDataStart: " + needDataStart + " _sendingBatched "+sendingBatched);
	if(headerSent) {

        // On a connection that already carries a header, each operation opens a new data element,
        // carrying the hex IV when one is set.
        if (needDataStart) {
            if (oneShot) {
                XMLRequest.writeDataSingleStart(os);
            } else {
                XMLRequest.writeDataStart(os);
            }
            if(iv != null) {
                if(hexIv == null) {
                    hexIv = DalberexProvider.toByteArray(DalberexProvider.byteArray2Hex(iv));
                }
                XMLRequest.writeIV(connection, hexIv);
            }
            needDataStart = false;
        }
		logger.exit();
		return;
	}

                NAESessionInterface session = null;
                if(chainedOps != null) {
                    session = chainedOps.getSession();
                } else {
                    session = _key.getSession();
	}
	
	CryptoHeaderResponseProcessor processor = new CryptoHeaderResponseProcessor();
	long requestID = connection.nextRequestID();

	XMLRequest.writeCryptoRequestHeader(connection, requestID, getOperations(), connection.getVersionString(), connection.getVersionPerRequest());
	if(connection.supportsBatch() && chainedOps == null)
	{
		XMLRequest.writeBatchStart(os);
		connection.setBatch(true);
		sendingBatched = true;
		// The IV is stored on the connection when a batch starts.
		connection.setIV(this.iv);
	}

	if (oneShot) {
		XMLRequest.writeDataSingleStart(os);
	} else {
		XMLRequest.writeDataStart(os);
	}
	if(sendingBatched && (iv != null)) {
		if(hexIv == null) {
			hexIv = DalberexProvider.toByteArray(DalberexProvider.byteArray2Hex(iv));
		}                
		XMLRequest.writeIV(connection, hexIv);
	}
	
	os.flush();
	logger.debug("sendHeaderIfNeeded set sentHeder to true");
	headerSent = true;
	needDataStart = false;
	processor.processResponse(connection, Long.toString(requestID));
    logger.info("["+ connection.getLogString() + "] [" + "-" + "] [" + (session != null ? session.getUser() : "") + "] [" + requestID + "] [" + "op=" + "CryptoOp" + "] [" + describeKey(_key) + "] " + "Success");

	logger.exit();
	}
	
	/**
	 * Closes the connection and releases it with the failure argument true. Any error is only
	 * logged, and the field is always nulled, so the next request takes a new connection.
	 */
	private void closeConnection()
	{
		logger.entry();
		try
		{
			if(connection == null) return;
			connection.close();
			if(chainedOps != null)
			{
				NAESessionBase.freeConnectionImpl(chainedOps.getSession(), connection, true);
			}
			else
			{
				NAESessionBase.freeConnectionImpl(_key.getSession(), connection, true);
			}
		}
		catch(Exception e) {
			logger.catching(e);
		} finally {
			connection = null;
			logger.exit();
		}
		
	}

	/**
	 * Reads until output is full or the server sends nothing more. If output filled up while data
	 * was still arriving, one more read into sendBuffer, used as 4096 bytes of scratch space,
	 * shows whether output was too small; any extra bytes close the connection and throw
	 * ShortBufferException.
	 */
	private int readOutputData(byte[] output, int outputOffset) throws ShortBufferException, IOException,
			InvalidServerResponseException, GeneralSecurityException
	{
		logger.entry(new Object[]{"readData"});
		int curOffset = outputOffset;
		int tmp = 1;
		int retVal = 0;
		if (encryptAll) {
			while (curOffset < output.length) {
				tmp = connection.processEncryptAllData(output, curOffset, output.length - curOffset);
				retVal += tmp;
				curOffset += tmp;
				if (tmp == 0) {
					break;
				}
			}
			if (output.length != curOffset && tmp != 0 && (tmp = connection.processEncryptAllData(sendBuffer, 0, 4096)) != 0) {
				closeConnection();
				logger.error("processDataInternal returned a {} throwing a ShortBufferException", tmp);
				throw new ShortBufferException("Buffer unexpectedly short");
			}
		} else {
			while (curOffset < output.length) {
				tmp = connection.processDataInternal(output, curOffset, output.length - curOffset);
				retVal += tmp;
				curOffset += tmp;
				if (tmp == 0) {
					break;
				}
			}
			if (tmp != 0 && (tmp = connection.processDataInternal(sendBuffer, 0, 4096)) != 0) {
				closeConnection();
				logger.error("processDataInternal returned a {} throwing a ShortBufferException", tmp);
				throw new ShortBufferException("Buffer unexpectedly short");
			}
		}
		logger.exit("readData" + retVal);
		return retVal;
	}

	/**
	 * The connection fills each pre-sized output array with its record's result.
	 */
	private int processBulkData(byte[][] output) throws ShortBufferException, IOException,
			InvalidServerResponseException, GeneralSecurityException
	{
		logger.entry();
		int result = connection.processDataBulkInternal(output);
		logger.exit(result);
		return result;
	}

	/**
	 * Subclass check on the size about to be sent; doOneShot and remoteDoFinal call it before the
	 * final data.
	 */
	abstract boolean isOpmodeSupported(int inputLen);

	/**
	 * Padding is part of the algorithm name; setting it separately always fails.
	 */
	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException
	{
		throw new NoSuchPaddingException("This algorithm does not support paddings");
	}
	

    /**
     * Builds the header's operation list. Chained operations provide their own. Otherwise the list
     * holds one operation built from the mode, key name and version, encrypt-all flag, algorithm,
     * IV and column id; building an encrypt-all list also sets encryptAllHeader.
     */
    protected OperationList getOperations()
    {
    	logger.entry();
        if(chainedOps != null)
        {
            return chainedOps.getOperations();
        }

        OperationList ops = new OperationList();
        Operation op = new Operation(operation, _key.getKeyName(), _key.getV(), encryptAll, algorithm, iv, dbColumnIdBytes,false);
	logger.debug("getOperations() "+ encryptAll);
	if(encryptAll)
	{
		encryptAllHeader = true;
	}
        ops.add(op);
        ops.finish();
        logger.exit(ops);
        return ops;
    }

    	final long getReceivedBytes()
	{
		return receivedBytes;
	}

        final byte[] getIv()
        {
                return iv;
        }
        final void setIv(byte[] _iv)
        {
                iv = _iv;
        }
        final void setHexIv(byte[] _hexiv)
        {
                hexIv = _hexiv;
        }

        final int getKeySize()
        {
                return _key.getKeySize();
        }

        /**
         * Total byte count once inputLen more bytes are sent. Example: 8192 sent, 100 buffered and
         * 50 new give 8342.
         */
        long projectSentBytes(int inputLen)
	{
		return sentBytes + sendBufferCount + inputLen;
	}

        /**
         * Key name for log lines, with a fixed marker when there is no key.
         */
        private static String describeKey(NAEKey k) { return (k == null) ? "<null key>" : k.getKeyName().getName(); }
	
	/**
	 * Puts a 3-byte header in front of len bytes of ciphertext: 0x10, then version << 4 as two
	 * big-endian bytes, moving the ciphertext three places right. Example: version 5 gives 80, so
	 * the header is 0x10 0x00 0x50; version 300 gives 4800 (0x12C0), so it is 0x10 0x12 0xC0.
	 * Versions below 1 change nothing. The array needs len + 3 bytes from offset, and a temporary
	 * copy handles the overlap.
	 */
	private int writeVersionHeader(int version, byte[] ciphertext, int offset, int len) {
		if (version < 1)
		{
			return len;
		}
		
		int v = version << 4;
		
		BigInteger bigV = BigInteger.valueOf(v);
		byte[] data = bigV.toByteArray();
		
		byte[] result = new byte[VERSIONED_HEADER_SIZE+ len];
		result[0] = 0x10;
		result[2] = data[data.length - 1];
		if (data.length > 1)
			result[1] = data[0];
		else
			result[1] = 0x00;
		System.arraycopy(ciphertext, offset, result, VERSIONED_HEADER_SIZE, len);
		System.arraycopy(result, 0, ciphertext, offset, VERSIONED_HEADER_SIZE + len);
		return VERSIONED_HEADER_SIZE + len;
	}

	/**
	 * Reverses writeVersionHeader. It returns -1 without copying when the first byte is not 0x10.
	 * Otherwise the next two bytes are read as a signed big-endian number and shifted right by
	 * four, and the len - 3 following bytes go to output. Example: 0x10 0x12 0xC0 gives 4800,
	 * which is version 300.
	 */
	private int readVersionHeader(byte[] ciphertext, int offset, int len, byte[] output) {
		if (ciphertext[offset] != 0x10)
		{
			return -1;
		}
		
		byte[] data = new byte[2];
		data[0] = ciphertext[offset + 1];
		data[1] = ciphertext[offset + 2];
		
		BigInteger v = new BigInteger(data);
		
		int version = v.intValue();
		
		int result = version >> 4;
		System.arraycopy(ciphertext, offset + VERSIONED_HEADER_SIZE, output, 0, len - VERSIONED_HEADER_SIZE);

		return result;
	}
	
	 /**
	  * SHA1PRNG comes from the SUN provider when SunJCE is configured, and from the configured
	  * provider otherwise. If that fails, it comes from SUN or, on IBM JVMs detected through
	  * system properties, from IBMJCE.
	  */
	 SecureRandom createSecureRandom() throws NoSuchAlgorithmException, NoSuchProviderException {
			
			SecureRandom rng = null;
			
			try {
                if (Config.s_JCEProvider.equals("SunJCE")) {
                    rng = SecureRandom.getInstance("SHA1PRNG","SUN");
                }
                else {
                    rng = SecureRandom.getInstance("SHA1PRNG", Config.s_JCEProvider);
                }
            }
            catch (GeneralSecurityException gse) {
                                // Fall back to the JVM's own provider, "SUN" or "IBMJCE"
                                String ksProvider = "SUN";

                if ((System.getProperty("java.vm.info") != null && System.getProperty("java.vm.info").indexOf("IBM") >= 0) || (System.getProperty("java.vm.vendor") != null && System.getProperty("java.vm.vendor").indexOf("IBM") >= 0))
                                {
                                        ksProvider = "IBMJCE";
                                }

                                rng = SecureRandom.getInstance("SHA1PRNG", ksProvider);
                }										
			
			return rng;
		}

    /**
     * Loads key info and applies usage policies before init goes any further. Keys that are not
     * NAE keys are skipped, and without caching the info comes from the server. With caching, the
     * local key cache is tried first, then the server, then the persistent cache when it is
     * enabled. keyInfoError ends up true unless the key holds non-empty info, which later decides
     * whether a non-exportable key may fall back to the server.
     */
    private void enforcePolicy(Key key) {
    	logger.entry();
    	// Skip non NAEKeys
    	if(!(key instanceof NAEKey)){
    		logger.debug("Some other type of key - skipping policy");
    		return;
    	}
    	if(!((NAEKey) key).isCachingEnabled()){// If the caching is not enabled
    		logger.debug("CACHING ........... disabled");
	    	((NAEKey) key).getKeyInfoData(true);
			enforcePolicyOnKey((NAEKey)key);
    		return;
    	}
        
    	NAEKey naeKey = (NAEKey) key;
		KeyInfoData[] data = null;
		if(_key!=null){
			logger.debug("policyEnforcerInit: key info call" +_key.infoLoaded+" allversion"+ _key.allVersions);
		}
        try{  
        	 if(!fillKeyInfoLocally((NAEKey) key)){
		    		 data = ((NAEKey) key).getKeyInfoData(true);
	        } else{
	        	logger.debug("policyEnforcerInit:key info is not required as key is filled");

	        }
            if(naeKey.keyInfoData == null || (naeKey.keyInfoData != null && naeKey.keyInfoData.length < 1)){
            	logger.debug("Failed Keyinfo ");
            	if(Config.s_persistCacheEnabled){
            	fillKeyInfoFromPersistentCache((NAEKey) key);
            	}
            }
        }
		catch (NAEException ex){
			logger.error("policyEnforcerInit: Can not get KeyInfo"+ ex.getMessage());
			if(Config.s_persistCacheEnabled){
			fillKeyInfoFromPersistentCache((NAEKey) key);
			}
		    
		}
		catch (InvalidParameterException ex){
			logger.error("policyEnforcerInit: Can not get KeyInfo"+ ex.getMessage());
			if(Config.s_persistCacheEnabled){
			fillKeyInfoFromPersistentCache((NAEKey) key);
			}
		}
        // Equivalent to keyInfoData being non-null and non-empty.
        if((naeKey.keyInfoData != null) && !(naeKey.keyInfoData == null || (naeKey.keyInfoData != null && naeKey.keyInfoData.length < 1))){
        	setKeyInfoError(false);
        } else{
    		logger.debug("Failed Keyinfo set variable to notify");
    		setKeyInfoError(true);
        }
		logger.debug("policyEnforcerInit: key info call end, calling enforcePolicy");
		enforcePolicyOnKey((NAEKey)key);
		
		logger.exit();
	}
    
    /**
     * Policy owners are exempt. For others, policy data for the key name is loaded from the server
     * when either the encrypt entry or the decrypt entry is missing.
     */
    private void enforcePolicyOnKey(NAEKey key) {
    	logger.entry(new Object[]{key});
    	if(policyEnforcer.isPolicyExist(key)){
    		if(key.isPolicyOwner()){
    			return;
    		}
    		
    		String name = key.getName();
    		if(!policyEnforcer.hasInfo(name, "PolicyEncrypt")){
    			key.refreshKeyUsageInfo();
    			logger.debug("No policy data exists so far setting it");
    			policyEnforcer.setData(name, key.getPolicies());
    			policyEnforcer.initDataFromServer(key);
    		} else if(!policyEnforcer.hasInfo(name, "PolicyDecrypt")){
    			key.refreshKeyUsageInfo();
    			logger.debug("No decrypt policy data exists so far setting it");
    			policyEnforcer.setData(name, key.getPolicies());
    			policyEnforcer.initDataFromServer(key);
    		} 
    	}
    	logger.exit();
	}
	
	private void fillKeyInfoFromPersistentCache(NAEKey key){
		logger.debug("fillKeyInfoPCache()"+ key.isSymmetric());
        if(key.isSymmetric() && !key._encryptAll && key==null){
        	logger.debug("fillKeyInfoPCache this key: "+key);
        	NAESessionInterface session = key.getSession();
            if(session == null) {
                try {
                    session = DalberexProvider.getGlobalSession();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (XMLException e) {
                    e.printStackTrace();
                }
            }
            key.setSession(session);
	    	logger.debug("fillKeyInfoPCache() session: "+ session);
            NAEKey cachedKey = null;
            if(session !=null && session instanceof NAESession){
            NAESession naeSession = (NAESession) session;
            cachedKey = naeSession.getKeyInfoFromPCache(key);
	    	logger.debug("fillKeyInfoPCache cachedKey: "+ cachedKey);
            copyKeyInfo(key, cachedKey);
	    	naeSession.forceCleanUpPCache();
            }
            logger.exit();
            return;
        }
		logger.debug("fillKeyInfoPCache() No Support for Asymmmetric keys and encryptAll Operations");
	}
	
	/**
	 * Tries to fill key info from the in-memory key cache, after purging expired entries. The
	 * entry name is the key name, '#' and the version (the last MAK for generic keys), plus
	 * "_public" or "_private" for asymmetric keys. Example: a private generic key "k" with MAK 4
	 * looks up "k#4_private". A specific version that is not cached is looked up under any entry
	 * with the same base name. Returns true only when the copied info is non-empty.
	 */
	private boolean fillKeyInfoLocally(NAEKey key){
		logger.entry();
	    logger.debug("fillKeyInfoLocally this key: "+_key);
        if(key == null) {
        	return false;
        }
	        NAESessionInterface session = key.getSession();
            if(session == null) {
                try {
                    session = DalberexProvider.getGlobalSession();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (XMLException e) {
                    e.printStackTrace();
                }
            }
            key.setSession(session);
            int lastMak= -1;
            if(key.isGenericRequest()){
            	 lastMak = restoreKeyToLastMak(session, key);
            } else {
            	lastMak = key.keyVersion;
            }
            LocalKey localKey = NAESession.getLocalKey();
	    logger.debug("fillKeyInfoLocally() for Policy Enforcement lastMak: "+lastMak+ " session: "+session);
                NAEKey cKey = null;
                if(localKey != null && lastMak >= 0)
                {
                	localKey.cleanupKeyStore(Config.s_keyCacheExpiry);
                	ConcurrentEncryptingHashMap<String, NAECachedKey> map = LocalKey.getKeyCache();
                	String entryName = null;
                	
                	if(key.isGenericRequest()){
                		entryName = key.getName() + "#" + lastMak;
                	} else {
                		entryName = key.getName() + "#" + key.keyVersion;
                	}
                	if (key instanceof NAEPublicKey) {
                		entryName = entryName + "_public";
					}
                	if (key instanceof NAEPrivateKey) {
						entryName = entryName + "_private";
					}
                	NAECachedKey cachedKey = map.get(entryName, NAECachedKey.class);
                	if(cachedKey == null && !key.isGenericRequest()){
                		// Not cached at the specific version; the cached key might be under another version.
                		logger.debug("Copy the keyinfo from other version in specific key");
                		Set<String> keys = map.keySet();
                		String token = null;
			logger.debug("fillKeyInfoLocally keySet: "+keys);
                		for (String k : keys) {
                			String[] tokens = k.split("#");
                			if(tokens.length == 2 && tokens[0].equals(stripKeyVersion(key.getOrgName()))){
                				token = k;
                				break;
                			}
                		}
                		if(token != null){
                			cachedKey = map.get(token, NAECachedKey.class);
                		}
                	 }
                	// A cache miss also clears allVersions.
                	if(cachedKey == null){
                		// Cached key not present
                		if(key.allVersions)
                			key.allVersions = false;
                		return false;
                	}else {
                		 cKey = cachedKey.getKey();
                		 logger.debug("keyName "+ key.getName()+" cached keyname: "+cKey.getName());
                                String genericName = stripKeyVersion(key.getOrgName());
                		 if(genericName != null && genericName.equalsIgnoreCase(stripKeyVersion(cKey.getOrgName()))){
                			 copyKeyInfo(key, cKey);
                		 
                			 if(key.keyInfoData != null && key.keyInfoData.length > 0){
                				 return true;
                			 }
                		 }
                		}
                }
    		logger.debug("fillKeyInfoLocally: Original : "+cKey);
    		logger.debug("fillKeyInfoLocally Key: "+key);
        return false;
		}
        
	/**
	 * Drops a "#version" suffix: "k#3" gives "k", a name without '#' comes back unchanged, and
	 * null stays null.
	 */
	private String stripKeyVersion(String orgName) {
		if (orgName == null) {
			return null;
		}
		if (!orgName.contains("#")) {
			return orgName;
		}
		String[] nameParts = orgName.split("#");
		if (nameParts != null && nameParts.length > 0) {
			return nameParts[0];
		}

		return orgName;
	}
    
    
	/**
	 * Copies key info through NAEKey.copyKeyInfo. If key then holds info, it is marked as loaded
	 * for all versions.
	 */
	private void copyKeyInfo(NAEKey key,NAEKey cachedKey){
    	if(cachedKey == null) {
    		return;
    	}
	    	cachedKey.copyKeyInfo(key);
	    	logger.debug("copyKeyInfoData Copied the key: Original : "+cachedKey);
	    	logger.debug("copyKeyInfoData Copied Key: "+key);
	    	if(key.keyInfoData != null && key.keyInfoData.length > 0){
	    		key.allVersions = true;//so the info loaded will be true
	    		key.infoLoaded = true;
	    	}
	   
	}
    
	/**
	 * Gives access to the enforcer shared by all instances.
	 */
	public static NAEPolicyEnforcer getNAEPolicyEnforcer(){
    	return policyEnforcer;
    }

	/**
	 * Replacement output buffer left by handleLocalEncryptAll; engineDoFinal reads it and clears
	 * it.
	 */
	public byte[] get_encryptAllBuf() {
		return encryptAllBuf;
	}

	public void set_encryptAllBuf(byte[] _encryptAllBuf) {
		this.encryptAllBuf = _encryptAllBuf;
	}

        /**
         * True when key info failed to load; otherwise true unless Key_non_exportable_policy is
         * "yes", ignoring case. Missing material for a non-exportable key leads to remote
         * processing only when this is false; when it is true, the missing material is an error.
         */
        public boolean isKeyInfoError(){
                if(keyInfoError) return keyInfoError;
                return isNonExportableAllowed();
        }
	
        /**
         * Returns false only for the policy text "yes"; null or any other text gives true.
         */
        private boolean isNonExportableAllowed(){
                logger.entry();
                String policy = Config.Key_non_exportable_policy;
                logger.debug("policy::::: " + policy);
                if(policy != null && policy.equalsIgnoreCase("yes")){
                        return false;
                }
                logger.exit();
                return true;
        }

	public void setKeyInfoError(boolean keyInfoError) {
		this.keyInfoError = keyInfoError;
	}
    
}
