/*
 * Implements a JCE MacSpi HMAC that either computes the MAC locally with a JCE Mac, when key
 * caching applies to an exportable NAEKey, or streams the data to a key server over a pooled
 * Connection. engineInit saves the key and parameters, initSpi checks the parameters, and initKey
 * picks the mode. engineUpdate then feeds the local Mac, the FIPS utility, or a 2048-byte buffer
 * that is flushed to the server in size-prefixed chunks after a request header. engineDoFinal
 * finishes the MAC, checks its length and re-runs engineInit with the saved key, so one instance
 * can compute many MACs in turn. The headerSent, batchMode and batchStartPending flags follow the
 * connection's batch state, so successive operations can share one open server batch; nested
 * subclasses fix the operation type, the algorithm and the expected lengths.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.fips.FipsException;
import com.dalberex.internal.fips.FipsUtility;
import com.dalberex.internal.session.Connection;
import com.dalberex.internal.xml.InvalidServerResponseException;
import com.dalberex.internal.xml.XMLException;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Mac;
import javax.crypto.MacSpi;
import javax.crypto.ShortBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides hmac implementation.  Subclass provides specific hmac algorithm parameters (e.g. md5, sha1, etc.).
 */
public abstract class NAEHMac extends MacSpi
{
    /**
     * Set only by the verify subclasses' initSpi from the init parameters; buildOperations sends
     * its data in the operation's iv slot.
     */
    MACValue macValue;
	/**
	 * The Operation most recently built by buildOperations, handed out by fetchOperations.
	 */
	Operation operation;
     NAEKey key;
	 /**
	  * Held from the first server update until engineDoFinal, processBulk or a failure releases
	  * it; it stays null in local mode.
	  */
	 Connection connection;

     /**
      * The request list written into the crypto request header; it is built only in server mode.
      */
     OperationList operations;
    
 	 /**
 	  * opType and algorithm are set by each subclass constructor and read by initKey and
 	  * buildOperations, so they must be set before engineInit runs.
 	  */
 	 CryptoOperation opType;
 	CipherAlgorithm algorithm;
 	
  /**
   * True once the request header and data start are written; in batch mode resetState keeps it, so
   * the next operation on the same batching connection skips the header.
   */
  private boolean headerSent;
    /**
     * True while this instance treats its connection as an open server batch; setupConnection and
     * sendHeaderIfNeeded set it.
     */
    private boolean batchMode = false;
    private static final Logger logger = LogManager.getLogger(NAEHMac.class);
    
	/**
	 * initKey compares opType against these shared instances by reference, so subclasses must use
	 * these exact objects.
	 */
	static final CryptoOperation macOperation = new CryptoOperation("MAC");
	static final CryptoOperation macVerifyOperation = new CryptoOperation("MACV");

	/**
	 * Symmetric keys are tested against s_keyCacheEnabled and other keys against
	 * a_keyCacheEnabled; either of the two enabled values counts.
	 */
	private boolean isKeyCachingEnabled() {
		/*
		 * if key caching is enabled for symmetric or asymmetric then return true.
		 */
		if (key.isSymmetric() && (Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED || Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK)
				|| !key.isSymmetric() && (Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED ||
				Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK))
			return true;
		
		return false;
	}

    /**
     * Rejects null, ChainedOperations and non-NAEKey keys, then chooses local hmac (caching
     * enabled and key exportable) or server mode (builds operations and clears buffered state).
     */
    private void initKey(Key key)	throws InvalidKeyException
    {
    	if(key == null) {
 			logger.error("Null key");
    		throw new InvalidKeyException("Null key");
    	}
    	
    	if (key instanceof ChainedOperations)
    	{
 			logger.error("HMAC Key expected.");
    		throw new InvalidKeyException("HMAC Key expected");
    	}
    	
    	if (!(key instanceof NAEKey))
    	{
 			logger.error("An instance of NAEKey expected.");
    		throw new InvalidKeyException("An instance of NAEKey expected");
    	}
    	this.key = (NAEKey)key;
    	
		// Local mode cannot verify, so a verify subclass fails here with NAEException rather than
		// later.
		if (isKeyCachingEnabled() && this.key.isExportable()) {
			//local hmac does not support MACV
			if(opType == macVerifyOperation) 
				throw new NAEException("MACV operation is not supported by local provider.");
			try {
				NAESessionInterface session = this.key.getSession();
				// A key without its own session uses the provider default session, and the key is
				// then bound to the session in use.
				if (session == null)
					session = DalberexProvider.getDefaultSession();
					this.key.setSession(session);
					logger.debug("Symmetric key caching is enabled: doing local hmacing.");

				// The local Mac comes from the configured JCE provider and is looked up by the
				// algorithm's name, such as HmacSHA256.
				localMac = Mac.getInstance(algorithm.getName(),
						Config.s_JCEProvider);
				localKey = session.getLocalKey(this.key);
				if (localKey == null) {
					logger.error("Cannot get key for local hmac.");
					throw new InvalidKeyException("Cannot get key for local hmac.");
				}
				
				// In FIPS mode the session's FIPS init runs once, and the utility is keyed with
				// the raw encoded local key; updates and final then go to fu, while localMac still
				// supplies the MAC length.
				if (Config.s_fipsMode) {
					fu = FipsUtility.getInstance();
					initFips(fu, session);
					fu.encrypt_init(localKey.getEncoded(), algorithm.getName(),
							null);
				}
				
				localMac.init(localKey);

				} catch (NoSuchAlgorithmException e) {
					logger.error("Local hmac failed with {} provider. {}",Config.s_JCEProvider ,  e);
					throw new InvalidKeyException(Config.s_JCEProvider + ": " + e.getMessage());
				} catch (NoSuchProviderException e) {
					logger.error("Local hmac failed with {} provider. {}", Config.s_JCEProvider, e);
					throw new InvalidKeyException(Config.s_JCEProvider + ": " + e.getMessage());
				} catch (IOException e) {
					logger.error("Local hmac failed with {} provider. {}", Config.s_JCEProvider, e);
					throw new NAEException(e);
				} catch (XMLException e) {
					logger.error("Local hmac failed with {} provider. {}", Config.s_JCEProvider, e);
					throw new NAEException(e);
				} catch (FipsException e) {
					logger.error("Local hmac failed with FIPS provider. {}", e);
					throw new NAEException(e);
				}
				
		} else {
			
	        operations = buildOperations();
	    	
	        resetState();
		}
    }

    /**
     * Initializes FIPS mode once per session.
     */
	private synchronized void initFips(FipsUtility fipsUtility,
			NAESessionInterface session) throws FipsException {
		// The session flag guards the FIPS setup, so for a given session FipsUtility.initFips runs
		// only when that flag is still unset.
		if(!((NAESession)session).isFipsInit()) {
			((NAESession)session).fipsInit();
			fipsUtility.initFips();
		}
	}

    /**
     * Discards buffered bytes but, in batch mode, keeps the header state and the connection for
     * reuse.
     */
    @Override
	protected void engineReset()
    {
        resetState();
    }
	
    /**
     * Outside batch mode the next update must send a new header; inside it the open batch's header
     * stays valid.
     */
    private void resetState()
    {
    	if(!batchMode) headerSent = false;
        bufferedLen = 0;
    }
    
    /**
     * The key and parameters from the last engineInit, kept so reinitialize and doFinalBulk can
     * run it again after each MAC.
     */
    Key initialKey;
    AlgorithmParameterSpec initParams;
    @Override
	protected void engineInit(Key key, AlgorithmParameterSpec params)
    throws InvalidAlgorithmParameterException, InvalidKeyException
    {
		logger.debug("engineInit()");
    	initialKey = key;
    	initParams = params;
    	// initSpi runs before initKey so a verify subclass has macValue set before buildOperations
    	// reads it.
    	initSpi(params);
        initKey(key);
    }

    /**
     * The default rejects any non-null parameters; the verify subclasses override this to accept a
     * MACValue.
     */
    protected void initSpi(AlgorithmParameterSpec params)
    throws InvalidAlgorithmParameterException
    {
    	if (params != null)
    	{
 			logger.error("This algorithm does not take parameters");
    		throw new InvalidAlgorithmParameterException("This algorithm does not take parameters");
    	}
    }
	
    /**
     * A reusable one-element array that lets single-byte updates go through the array path without
     * allocating each time.
     */
    private byte[] singleByte = new byte[1];
    private boolean singleByteUpdate = false;
    @Override
	protected void engineUpdate(byte x)
    {
		logger.debug("engineUpdate() 1 param");
    	
        singleByte[0] = x;
        singleByteUpdate = true;
        engineUpdate(singleByte, 0, 1);
        singleByteUpdate = false;
    }

    boolean updateCalled = false; // set after a server update; reset by doFinal
    /**
     * Routes data to the local Mac or FIPS utility, or else buffers it and streams it to the
     * server on a lazily obtained connection.
     */
    @Override
	protected void engineUpdate(byte[] input, int inputOffset, int inputLen)
    {
		logger.debug("engineUpdate() 3 param: " + localMac);

        // In local mode nothing touches the server; FIPS mode feeds fu instead of localMac.
        if (localMac != null) {
			try {
				if (Config.s_fipsMode) 
					fu.crypto_update(input,
							inputOffset, inputLen, null, 0);
				else
					localMac.update(input, inputOffset, inputLen);
			} catch (FipsException e) {
				logger.error("Local hmac failed with FIPS provider. {}", e);
				throw new NAEException(e);
			}
			return;
		}

        // The connection is obtained on the first server update and kept for later updates until
        // doFinal releases it.
        try
        {
	        //
	        // If we are not connected to server, find a connection
	        //
	        if (this.connection == null)
	        {
				// check whether synchronization delay is enabled
				if (Config.s_clusterSynchronizationDelay != 0L) {
					// With a cluster synchronization delay configured, the connection is chosen
					// using this instance and the key name instead of the session alone.
					this.connection = NAESessionBase.getConnection(key.getSession(), this, key.getKeyName().getValue());
					logger.debug ("New _connection :" + this.connection);
				}
				else
					this.connection = NAESessionBase.getConnection(key.getSession());
	        }
	
	    	logger.debug("Send request to NAE Server {}", this.connection.getIPAddress());

	        OutputStream os = this.connection.getRawOutputStream();
	        
	        // The batch state and header are settled before any buffering, so even a small first
	        // update opens the request on the server.
	        setupConnection();
	        sendHeaderIfNeeded();
	        // Write data section to the connection
	        if (inputLen < buffer.length - bufferedLen)
	        {
	            // Input that fits strictly within the free buffer space is only copied; input
	            // equal to or larger than the free space takes the flush path below.
	            System.arraycopy(input, inputOffset, buffer, bufferedLen, inputLen);
	            bufferedLen += inputLen;
	            return;
	        }

	        // One size prefix covers both the buffered bytes and the new input; with 2000 buffered
	        // and 100 new, the size is 2100, 48 bytes top up the buffer, 2048 are written, then
	        // the remaining 52.
	        XMLRequest.writeSize(os, inputLen + bufferedLen);
	        
	        int tmpLen = buffer.length - bufferedLen;
	        System.arraycopy(input, inputOffset, buffer, bufferedLen, tmpLen);
	        inputLen -= tmpLen;
	        inputOffset += tmpLen;
	        
	        os.write(buffer);
	        // The buffer is empty after the flush, and the rest of the input bypasses it.
	        bufferedLen = 0;
	        
	        if (inputLen > 0)
	        {
	            os.write(input, inputOffset, inputLen);
	        }
			logger.info("[{}] [-] [{}] [{}] [op={}] [{}] {}", new Object[]{
		  			this.connection.getLogString(), 
		  			(key.getSession() != null ? key.getSession().getUser() : ""), 
		  			new Long(this.connection.getConnectionID()),
		  			"CryptUpdate",
		  			key.getName(),
		  			"Success"
		  			});
        }
        catch (Exception e)
        {
			logger.error("Read error. {}", e);
	        String errorDetail = "";
	        try 
	        {
	        	// Whatever bytes the server has already sent are read as text and added to the
	        	// error message; a failure of that read is ignored.
	        	int available = this.connection.getInputStream().available();
	        	if (available > 0)
	        	{
		        	byte[] error = new byte[available];
		        	this.connection.getInputStream().read(error);
		        	errorDetail = errorDetail + (new String(error));
	        	}
	        }
	        catch (Exception readError) 
	        {
	        	//
	        	// We already failed  now, just ignore this read error
	        	// 
	        }
        	
	        // The buffer is cleared and the connection is closed and returned to the pool as bad
	        // before the chained exception is thrown.
	        resetState();
        	cleanBadConnection();
	        NAEException.throwChainedException("Read error\n" + errorDetail, e);
        } finally {
			// The flag is set even when the update failed, and engineDoFinal clears it.
			logger.debug("engineUpdate() Set Update Called to True");
        	updateCalled = true;
        }
    }

	/**
	 * Gives a null-tolerant name for logging; the local-mode log uses it.
	 */
	private static String describeKey(NAEKey key) {
		return key == null ? "<null key>" : key.getKeyName().getValue();
	}

    /**
     * Runs the input through the normal update path, then finishes, so chunking and buffering
     * match separate update and doFinal calls.
     */
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    {
		logger.debug("engineDoFinal() 3 params: " + localMac);

        engineUpdate(input, inputOffset, inputLen);
        return engineDoFinal();
    }

    /**
     * Finishes the MAC in local or server mode and then reinitializes, so the instance is ready
     * for the next MAC with the same key.
     */
    @Override
	protected byte[] engineDoFinal()
    {
		logger.debug("engineDoFinal() 0 param: " + localMac + " connection: " + connection);
    
        updateCalled = false; // Reset it
        
        // no server connection and no local mac: only reinitialize
        if(connection == null && localMac == null) 
        {
        	// In server mode the connection is null here when no update happened since the last
        	// final; the result is then an empty array.
        	logger.debug("engineDoFinal() Connection not available, need to do reset only operation");
        	
        	reinitialize();
        	
        	logger.debug("engineDoFinal() end execution " + this);
        	
        	byte[] result = new byte[0];
        	logger.debug("engineDoFinal() end execution1");
        	return result; 
        }
 
		// Local mode adds the key version header here through versionMac, while the server's
		// response is returned as it comes.
		if (localMac != null) {
			byte[] mac = null;
			try {
				if (Config.s_fipsMode) {
					// The FIPS output buffer is sized from localMac, which was initialized with
					// the same algorithm and key.
					mac = new byte[localMac.getMacLength()];
					fu.crypto_final(null, 0, 0, mac, 0);
				} else {
					mac = localMac.doFinal();
				}
			} catch (FipsException e) {
				logger.error("Local hmac failed with FIPS provider. {}", e);
				throw new NAEException(e);
			}
    		logger.info("[{}] [-] [{}] [{}] [op={}] [{}] {}", 
		  			new Object[]{
		  			null, 
		  			(key.getSession() != null ? key.getSession().getUser() : ""), 
		  			null,
		  			"MacFinal",
		  			describeKey(key),
		  			"Success"
		  			}
    				);
    		
    		byte[] ret = versionMac(key.getKeyVersion(), mac);
    		try {
				// The FIPS context is keyed again so the next MAC on this instance can start; the
				// JCE Mac resets itself in doFinal.
				if(Config.s_fipsMode)
					fu.encrypt_init(localKey.getEncoded(),
							algorithm.getName(), null);
			} catch (FipsException e) {
				logger.error("Local hmac failed with {} provider. {}",
						Config.s_JCEProvider, e);
				throw new NAEException(e);
			}
    		return ret;
    	}

		// With no header sent there is no open request, and the method returns null instead of a
		// MAC.
		if (!headerSent)
	        return null;

		try {
			logger.debug("Send request to NAE Server {}",
					this.connection.getIPAddress());

			OutputStream os = this.connection.getRawOutputStream();

			key.getSession();
			// Uses the instance's cipher message if one was set, else the session's, and writes it
			// ahead of the trailing data.
			String msg = getCipherMessage();
			logger.debug("engineDoFinal() cryptomsg : " + msg);

			// adds cryptomessage before the data
			if (msg != null)
				XMLRequest.writeCryptoMessage(os, msg);

			// Sends the bytes still held from small updates as a final size-prefixed chunk.
			if (bufferedLen != 0) {
				XMLRequest.writeSize(os, bufferedLen);
				os.write(buffer, 0, bufferedLen);
			}

			XMLRequest.writeDataEnd(os);
			os.flush();

			// Reads until processDataInternal returns 0, doubling the response buffer whenever it
			// is full, from 200 to 400 to 800 bytes.
			int count = 0;
			int tmp = 1;

			do {
				if (count >= responseBuffer.length) {
					byte[] tmpBuf = new byte[responseBuffer.length * 2];
					System.arraycopy(responseBuffer, 0, tmpBuf, 0,
							responseBuffer.length);
					responseBuffer = tmpBuf;
				}

				tmp = this.connection.processDataInternal(responseBuffer, count,
						responseBuffer.length - count);
				count += tmp;
			} while (tmp != 0);

			if (tmp != 0) 
			{ 
				logger.error("Received invalid data section"); 
				cleanBadConnection(); 
				throw new NAEException("Received invalid data section"); 
			}
			
			logger.info(
					"[{}] [-] [{}] [{}] [op={}] [{}] {}",
					new Object[] {
							this.connection.getLogString(),
							(key.getSession() != null ? key.getSession().getUser() : ""),
							new Long(this.connection.getConnectionID()),
							"CryptFinal", key.getName(), "Success" });
			// Only the count bytes actually received make up the MAC.
			byte[] result = new byte[count];
			System.arraycopy(responseBuffer, 0, result, 0, count);

			// The connection goes back to the pool as good; in batch mode headerSent stays set so
			// the open batch can be reused.
			NAESessionBase.freeConnectionImpl(key.getSession(), this.connection, false);

			if(!this.connection.getBatch()) headerSent = false;
			this.connection = null;
			resetState();
			// check the length of the received mac
			if (!isValidMacLength(count)) 
			{ 
				logger.error("Received mac of invalid length"); 
				cleanBadConnection(); 
				throw new NAEException("Received mac of invalid length"); 
			}
			// Rebuilds the key, operations and buffer from the saved init arguments before
			// returning the MAC.
			reinitialize();
			
			return result;
		} catch (IllegalStateException e) {
			logger.error("Crypto error {}", e);
			resetState();
			cleanBadConnection();
			throw e;
		} catch (Exception e) {
			logger.error("Read error {}", e);
			resetState();
			cleanBadConnection();
			throw new NAEException("Read error", e);
		}

    }
    
    /**
     * Clears per-MAC state and the buffer, then re-runs engineInit with the saved key and
     * parameters; key, parameter and other failures are handled separately below.
     */
    private void reinitialize() {
    	//try to reinitialize everything to be ready for next MAC
    	// assume key was good originally
    	try 
    	{
        	// reinitialize
    		macValue = null;
    		key = null;
    		connection = null;
    		operations = null;
    		buffer = new byte[2048];
        	// For verify subclasses this also restores macValue from initParams through initSpi.
        	engineInit(initialKey, initParams);
    	}
    	catch (InvalidAlgorithmParameterException e) 
    	{
			logger.error("Error re-initializing MAC after doFinal {}", e);
    		NAEException.throwChainedException("Error re-initializing MAC after doFinal", e);
    	}
    	catch (InvalidKeyException e) 
    	{
			logger.error("Error re-initializing MAC after doFinal {}", e);
    		NAEException.throwChainedException("Error re-initializing MAC after doFinal", e);
    	}
    	catch (Exception ex) 
    	{
			// Failures other than key or parameter errors are logged and swallowed, so the caller
			// still gets the MAC already computed.
			logger.error("Error re-initializing MAC after doFinal {}", ex.getMessage());
    		ex.printStackTrace();
    	}
    }

	/**
	 * Computes MAC information for a byte array of data values. 
	 * Output values will be in same order as input values.
	 * 
	 * @param data
	 *            Data values to compute MACs for. NULL is not allowed.
	 * @return Array of MAC values. MACs are in same indices as data values passed in.
    * @throws IOException if problem communicating with server
	 * @throws XMLException if problem parsing XML from server
    * @throws GeneralSecurityException if the MAC cannot be initialized or computed
    * @throws IllegalArgumentException problem with the data (e.g. input null, too many elements, element too big or missing)
	 */
	public byte[][] doFinalBulk(byte[][] data) throws IOException, XMLException, GeneralSecurityException
	{
		// check parameters
        logger.entry();
        if (logger.isDebugEnabled()) {
        	// Debug messages
        	if (data == null) {
        		logger.debug("Input is null.");
        	}
        	else {
	           	logger.debug("Number of records: {}", data.length);
        	}
        }
        // A null array is rejected even when debug logging is off; the check above only logs.
        if (data == null) {
			String errMsg = "Null passed to doFinalBulk.";
			throw new IllegalArgumentException(errMsg);
        }
        // with key caching enabled, each element is MACed separately
    	if ((key.isSymmetric() && (Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED || Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK))
    			|| (!key.isSymmetric() && (Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED || Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK)))
        {
			// reinitialize
        	engineInit(initialKey, initParams);
        	// In this path each element goes through engineDoFinal separately, after one
        	// reinitialization, whichever mode initKey picked.
        	byte[][] output = new byte[data.length][];
        	for (int i = 0; i < data.length; i++)
        	{
    			if (data[i] == null) {
    				String errMsg = "Data element, " + i + ", is null, which " +
    					"is not allowed.";
    				logger.debug(errMsg);
    				throw new IllegalArgumentException(errMsg);
    			}

        		output[i] = engineDoFinal(data[i], 0, data[i].length);
        	}
        	return output;
        }
        else
        {
            // The server bulk path accepts at most 10000 elements, each at most 256 bytes.
            if (data.length > 10000) {
    			String errMsg = "Too many data elements.  " +
    				"Number of elements passed in: " +
    		        data.length +
    		        ".  Max number of elements allowed: " + 
    		        10000 +
    		        ".";
    			logger.debug(errMsg);
    			throw new IllegalArgumentException(errMsg);
    		}
       	
        	byte[][] output = new byte[data.length][];
        	// Output arrays are preallocated at the algorithm's MAC length; DalberexHMac and
        	// DalberexHMacVerify throw here, so they cannot use the server bulk path.
        	int macLength = engineGetMacLength();

        	for (int i = 0; i < data.length; i++) {
    			if (data[i] == null) {
    				String errMsg = "Data element, " + i + ", is null, which " +
    					"is not allowed.";
    				logger.debug(errMsg);
    				throw new IllegalArgumentException(errMsg);
    			}
    			if (data[i].length > 256) {
    				String errMsg =
    					"Data length too large.  " +
    					"Length of element, " + i + ", passed in: " + 
    		            data[i].length +
    		            ".  Max length of a single data element allowed: " + 
    		            256 +
    		            ".";
    				logger.debug(errMsg);
    				throw new IllegalArgumentException(errMsg);
    			}
            	// Each output slot is preallocated at the algorithm's MAC length, including the
            	// version header for versioned keys.
            	output[i] = new byte[macLength];
        	}

        	// All elements go to the server as one batch, and processBulkResponse fills the
        	// preallocated slots.
        	processBulk(data, output);
        	return output;
        }
	}

    /**
     * Unlike engineUpdate, the cluster-delay case here chooses the connection by key name only.
     */
    private void ensureConnection() throws IOException, XMLException 
    {
        if (connection == null) {
 		   if (Config.s_clusterSynchronizationDelay != 0L) 
 			   connection = NAESessionBase.getConnectionForKey(key.getSession(), key.getKeyName().getValue());
 		   else
 			   connection = NAESessionBase.getConnection(key.getSession());
         }
    }
 
    /**
     * Parse data from server and store in output array.
     * @param output where to put data
     * @return value returned by the connection's bulk processing
     */
    private int processBulkResponse(byte[][] output) throws ShortBufferException, IOException, InvalidServerResponseException, GeneralSecurityException {
    	// Delegates parsing to the connection, which writes each MAC into the matching output
    	// slot.
    	logger.entry();
    	int result = connection.processDataBulkInternal(output);
    	logger.exit(result);
    	return result;
    }
    
    /**
     * Writes all elements in one server batch, reads the MACs back, then releases the connection
     * and reinitializes the same way reinitialize does.
     */
    private void processBulk(byte[][] inputData, byte[][] outputData) throws IOException, XMLException, GeneralSecurityException {
        logger.entry();
        int retval = -1;
        
        if (this.connection == null) {
        	ensureConnection();
        }

        try {
            setupConnection();
            sendHeaderIfNeeded();

    		OutputStream os = null;
    		os = connection.getOutputStream();
    		for (int i=0; i<inputData.length; i++) {		
    			// Only the first element is preceded by a batch start; every element is framed as
    			// data start, size, bytes, data end.
    			if (!(i>0)) {
    				XMLRequest.writeBatchStart(os);
    				XMLRequest.writeDataStart(os);
    			} else {
    				XMLRequest.writeDataStart(os);
    			}
    			// write Length
    			XMLRequest.writeSize(os, inputData[i].length);
    			os.write(inputData[i], 0, inputData[i].length);
    			XMLRequest.writeDataEnd(os);
    		}
    		// One batch end closes the whole request and the flush sends it before the response is
    		// read.
    		XMLRequest.writeBatchEnd(os);
    		os.flush();
    		
    		retval = processBulkResponse(outputData);


        } catch (Exception e) {
            // On failure abortBatch clears the header even in batch mode, the connection is
            // dropped as bad, and the original exception is rethrown.
            logger.warn("got an exception: {} retry operation", e);
            abortBatch();
            cleanBadConnection();
            throw e;
        }
        // This runs only after a successful response; the connection returns to the pool as good.
        NAESessionBase.freeConnectionImpl(key.getSession(), connection, false);
        connection = null;
        resetState();
		try 
    	{
        	// re-initialize
    		macValue = null;
    		key = null;
    		connection = null;
    		operations = null;
    		buffer = new byte[2048];
        	engineInit(initialKey, initParams);
    	}
    	catch (InvalidAlgorithmParameterException e) 
    	{
			logger.error("Error re-initializing MAC after doFinal {}", e);
    		NAEException.throwChainedException("Error re-initializing MAC after doFinal", e);
    	}
    	catch (InvalidKeyException e) 
    	{
			logger.error("Error re-initializing MAC after doFinal {}", e);
    		NAEException.throwChainedException("Error re-initializing MAC after doFinal", e);
    	}
        logger.exit(retval);
    }
    
    /*because of batching, we might have mismatched headers, if connections are reused.
     * so if a batch cipher cannot reuse its connection state, an open batch on the connection is ended.
     */
	void setupConnection() throws IOException{
		 logger.debug("setupConnection() : this instance > " + this) ;
	     // The connection remembers the last cipher that used it, so this instance can tell
	     // whether an open batch is its own.
	     Object prevCipher = connection.getCipher();
	     
	     // A connection left batching by an earlier operation is adopted: the header counts as
	     // sent and a batch start is owed before the next data.
	     if(!batchMode && connection.getBatch()){
	    	 batchMode = true;
	    	 headerSent = true;
	    	 batchStartPending = true;
	     }
	     
	     // Any cipher that is not batching, or that last used this connection under a different
	     // instance, takes the connection and starts from a clean batch state.
	     if (!batchMode || !this.equals(prevCipher)){ //if not a batch cipher or not the same cipher as previous
	    	 connection.setCipher(this); //set current cipher as previous cipher;
	    	 //if the _connection is batching close it
	    	 if (connection.getBatch()){
	    		 // The open batch on the server is ended, and the connection's batch flag is
	    		 // cleared to match.
	    		 XMLRequest.writeBatchEnd(connection.getOutputStream());
	    		 connection.setBatch(false); //unset batch flag because we are closing the batch in the server
	    	 }
	    	 
	    	 //reset batch state
	    	 if (batchMode){
	    		 // Clearing headerSent makes sendHeaderIfNeeded write a new request header for
	    		 // this instance.
	    		 headerSent = false;
	    		 batchMode = false;
	    	 }
	    	 
	    	 //if support batching set the batch mode to on.
	    	 if (connection.supportsBatch()){
	    		 // Batch mode follows only whether the connection supports batching; the actual
	    		 // batch start is written in sendHeaderIfNeeded.
	    		 this.batchMode = true;


	    	 } else {
	    		 this.batchMode = false; 
	    	 }
	     }
	}

	/**
	 * Unlike resetState, this clears headerSent even in batch mode, so the next request starts
	 * with a new header.
	 */
	private void abortBatch() {
		logger.entry();
		headerSent = false;
		bufferedLen = 0;
		logger.exit();
	}

	/**
	 * As the different mac algorithms have varying length Mac's so this method 
	 * needs to be implemented by derived classes to validate the received mac
	 */
	abstract boolean isValidMacLength(int count); 
	
    /**
     * Prepends the key version header to the mac for versioned keys.
     */
    protected static final int VERSIONED_HEADER_SIZE = 3;
    /**
     * Versions below 1 return the MAC unchanged; otherwise a 3-byte header goes in front: the
     * constant 0x10, then bytes built from version shifted left by 4.
     */
    private byte[] versionMac(int version, byte[] mac) {
		// unversioned key, so don't add header
	  	if (version < 1) return mac;
	  	
	  	// Version 1 gives 16, encoded as [0x10], so the header is 0x10,0x00,0x10; version 8 gives
	  	// 128, encoded as [0x00,0x80], so the header is 0x10,0x00,0x80; version 16 gives 256,
	  	// encoded as [0x01,0x00], so the header is 0x10,0x01,0x00.
	  	int shifted = version << 4;
	  	BigInteger bigV = BigInteger.valueOf(shifted);
	  	byte[] data = bigV.toByteArray();
	  	
	  	byte[] result = new byte[mac.length+VERSIONED_HEADER_SIZE];
	  	result[0] = (byte)0x10;
	  	result[2] = data[data.length-1];
	  	
	  	if (data.length > 1) {
	  		result[1] = data[0];
	  	}
	  	else {
	  		result[1] = 0;
	  	}
	  	
	  	System.arraycopy(mac, 0, result, VERSIONED_HEADER_SIZE, mac.length);
	  	return result;
    }

    /**
     * Writes the request header at most once per request; when the header already counts as sent,
     * it only emits a batch start owed from an adopted batch.
     */
    private void sendHeaderIfNeeded() throws IOException, XMLException, GeneralSecurityException {
	     logger.debug("sendHeaderIfNeeded() : this instance > " + this) ;
    	if (headerSent) {
    	    if(batchStartPending){
    		 XMLRequest.writeBatchStart(connection.getOutputStream());
    		 batchStartPending = false;
    	    }
    	    return;
        }
        CryptoHeaderResponseProcessor processor = new CryptoHeaderResponseProcessor();
        long requestID = connection.nextRequestID();
        // The header carries the operation list built in initKey and the connection's protocol
        // version details.
        XMLRequest.writeCryptoRequestHeader(connection, requestID, operations, connection.getVersionString(), connection.getVersionPerRequest());

	    // A connection that supports batching gets a batch start right after the header and is
	    // flagged as batching for later operations.
	    if (connection.supportsBatch()){
	  		XMLRequest.writeBatchStart(connection.getOutputStream());
	  		connection.setBatch(true);
	  		batchMode = true; //we can mark this connection as a batching connection
	    }

        XMLRequest.writeDataStart(connection.getOutputStream());
        connection.getOutputStream().flush();

        headerSent = true;
	batchStartPending = false;
        // The header response is read synchronously, matched by the request ID, before any data is
        // sent.
        processor.processResponse(connection, Long.toString(requestID));
		logger.info("[{}] [-] [{}] [{}] [op={}] [{}] {}", new Object[]{
	  			connection.getLogString(), 
	  			(key.getSession() != null ? key.getSession().getUser() : ""), 
	  			new Long(requestID),
	  			"CryptoOp",
	  			key.getName(),
	  			"Success"
	  			});
    }

    /**
     * Closes the connection and returns it to the pool marked bad; an IOException from close is
     * ignored.
     */
    private void cleanBadConnection() {
		try {
			logger.debug("cleanBadConnection: " + key + " connection: " + connection);
			if (connection != null)
	        {
	            connection.close();
				NAESessionBase.freeConnectionImpl(key.getSession(), connection, true);
	        }
			
			connection = null;
		}
		catch (IOException e) { 
			// Ignored
		} 
    }

    /**
     * Returns the Operation most recently built in server mode.
     */
    public Operation fetchOperations()
    {
	  return operation;   
    }

    /**
     * Builds a one-entry list holding this instance's operation type, key name, key version and
     * algorithm, with the verify value, if any, as iv.
     */
    private OperationList buildOperations()
    {
        OperationList ops = new OperationList();
	 	   
        byte[] iv = null;
        
	    if (macValue != null)
	    	iv = macValue.data;
		   
        operation = new Operation(opType, key.getKeyName(), key.getKeyV(), false, algorithm,iv,null,false);
        
        ops.add(operation);
        // finish is called before the list is returned and written into request headers.
        ops.finish();
        return ops;
    }

    /**
     * Always refuses cloning, so Mac.clone on this provider fails.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }

	/**
	 * Algorithm MD2.
	 */
	private static final CipherAlgorithm md2Algorithm = new CipherAlgorithm("HmacMD2");

	/**
	 * Algorithm MD5.
	 */
	private static final CipherAlgorithm md5Algorithm = new CipherAlgorithm("HmacMD5");

	/**
	 * Algorithm SHA1.
	 */
	private static final CipherAlgorithm sha1Algorithm = new CipherAlgorithm("HmacSHA1");
	
	/**
	 * Algorithm SHA256.
	 */
	private static final CipherAlgorithm sha256Algorithm = new CipherAlgorithm("HmacSHA256");

	/**
	 * Algorithm SHA384.
	 */
	private static final CipherAlgorithm sha384Algorithm = new CipherAlgorithm("HmacSHA384");

	/**
	 * Algorithm SHA512.
	 */
	private static final CipherAlgorithm sha512Algorithm = new CipherAlgorithm("HmacSHA512");

	/**
	 * Algorithm KHash.
	 */
	private static final CipherAlgorithm kHashAlgorithm = new CipherAlgorithm("DalberexKHash");

	/**
	 * Generic Hmac algorithm.
	 */
	private static final CipherAlgorithm hmacAlgorithm = new CipherAlgorithm("DalberexHMac");

    /**
     * A null cipherMessage means the session's crypto message is used.
     */
    public String getCipherMessage() 
    {
    	if(cipherMessage == null) {
    		NAESessionInterface session = key.getSession();
    		return session.getCryptoMessage();
    	}
		return cipherMessage;
	}

	public void setCipherMessage(String cipherMessage) 
    {
		this.cipherMessage = cipherMessage;
	}

    /**
     * Set through setCipherMessage; when null, getCipherMessage falls back to the session's crypto
     * message.
     */
    private String cipherMessage = null;

	protected Mac localMac = null;			// local hmac is used instead of preferred JCE provider
	protected FipsUtility fu = null;		// FipsUtility for local hmac in Fips mode
    private Key localKey = null;			// java Key used internally for local hmac

	/**
	 * Each subclass fixes the algorithm and operation type; expected lengths are the raw MAC
	 * length, plus VERSIONED_HEADER_SIZE for versioned keys, here 16 or 19.
	 */
	public static class HmacMD2 extends NAEHMac 
    {
    	public HmacMD2()
    	{
    		this.opType = macOperation;
    		this.algorithm = md2Algorithm;
    	}
    	@Override
    	  boolean isValidMacLength(int count){
        	if(this.key.isVersioned())
        	{  return count == 19; 	
        	}
            return count == 16; 
        }
        @Override
        protected int engineGetMacLength() {
        	if(this.key.isVersioned()) { return 19; }
            return 16;
        }
        
    }

	public static class HmacMD5 extends NAEHMac 
	{
		public HmacMD5()
		{
			this.opType = macOperation;
			this.algorithm = md5Algorithm;
		}

        @Override
        boolean isValidMacLength(int count){
           	if(this.key.isVersioned()) 
            {   return count == 19; 	
            }
               return count == 16; 
           }
        
        @Override
        protected int engineGetMacLength() {
        	if(this.key.isVersioned()) { return 19; }
			return 16;
			}
        
    }

    /**
     * SHA-1 MACs are 20 bytes, or 23 with the version header.
     */
    public static class HmacSHA1 extends NAEHMac 
	{
		public HmacSHA1()
		{
			this.opType = macOperation;
			this.algorithm = sha1Algorithm;
		}


        @Override
        boolean isValidMacLength(int count){
        	if(this.key.isVersioned()) 
            { return count == 23; 	
            }
               return count == 20; 
         }
        @Override
        protected int engineGetMacLength() {
              	  
        	if(this.key.isVersioned())  { return 23; }
			return 20;
			}

    }
    

    /**
     * SHA-256 MACs are 32 bytes, or 35 with the version header.
     */
    public static class HmacSHA256 extends NAEHMac 
	{
		public HmacSHA256()
		{
			this.opType = macOperation;
			this.algorithm = sha256Algorithm;
		}
		
		@Override
		boolean isValidMacLength(int count){
			if (this.key.isVersioned()) {
				return count == 35;
			}
			return count == 32;
		}
		
		
		@Override
		protected int engineGetMacLength() {
			if (this.key.isVersioned()) {
				return 35;
			}
			return 32;
        }
	}


    /**
     * SHA-384 MACs are 48 bytes, or 51 with the version header.
     */
    public static class HmacSHA384 extends NAEHMac 
	{
		public HmacSHA384()
		{
			this.opType = macOperation;
			this.algorithm = sha384Algorithm;
		}

		@Override
		 boolean isValidMacLength(int count){
	        	if(this.key.isVersioned()) 
	         { return count == 51; 	
	         }
	            return count == 48; 
	         }
		
		@Override
		protected int engineGetMacLength() { 
			if(this.key.isVersioned())  { return 51;}
			return 48;
			}
	}


    /**
     * SHA-512 MACs are 64 bytes, or 67 with the version header.
     */
    public static class HmacSHA512 extends NAEHMac 
	{
		public HmacSHA512()
		{
			this.opType = macOperation;
			this.algorithm = sha512Algorithm;
		}


		@Override
		 boolean isValidMacLength(int count){
	        	if(this.key.isVersioned())
	            { return count == 67; 	
	            }
	               return count == 64; 
	            }
	         @Override
	         protected int engineGetMacLength() {
	         	 if(this.key.isVersioned())
	            { return 67;}
	 		    return 64;
	 			}

	}


    /**
     * KHash results are checked as 40 bytes, or 43 with the version header.
     */
    public static class DalberexKHash extends NAEHMac 
	{
		public DalberexKHash()
		{
			this.opType = macOperation;
			this.algorithm = kHashAlgorithm;
		}


		@Override
		 boolean isValidMacLength(int count){
	        if(this.key.isVersioned()){
	        	return count == 43;
	           }	        	
	        return count == 40; 
	      }
		 @Override
		 protected int engineGetMacLength() {
			 if(this.key.isVersioned()){
		        	return 43;
		           }	        	
		        return 40; 
		 }

	}

    

	/**
	 * Length checks are skipped for this generic variant, and engineGetMacLength throws.
	 */
	public static class DalberexHMac extends NAEHMac 
	{
		public DalberexHMac()
		{
			this.opType = macOperation;
			this.algorithm = hmacAlgorithm;
		}

	    /**
	     * Any mac length is accepted.
	     */
	    @Override
	    boolean isValidMacLength(int count) {
	    	return true;
	    }
		@Override
		protected int engineGetMacLength() throws UnsupportedOperationException {
			throw new UnsupportedOperationException("Operation not supported");
		}
	}

	/**
	 * Generic verify variant: it sends MACV, accepts any response length, and takes the expected
	 * MAC through initSpi.
	 */
	public static class DalberexHMacVerify extends NAEHMac 
	{
		public DalberexHMacVerify()
		{
			this.opType = macVerifyOperation;
			this.algorithm = hmacAlgorithm;
		}

	    /**
	     * Any mac length is accepted.
	     */
	    @Override
	    boolean isValidMacLength(int count) {
	    	return true;
	    }
		@Override
		protected int engineGetMacLength() throws UnsupportedOperationException {
			throw new UnsupportedOperationException("Operation not supported");
		}

		@Override
		protected void initSpi(AlgorithmParameterSpec params)
		{
			// The cast accepts null, which leaves macValue null, but a non-MACValue parameter
			// fails with ClassCastException.
			this.macValue = (MACValue)params;
		}
	}
    
    /**
     * Verify variants send MACV with the expected MAC in macValue, and the server's answer is
     * checked as exactly one byte.
     */
    public static class HmacMD2Verify extends NAEHMac 
    {
    	public HmacMD2Verify()
    	{
    		this.opType = macVerifyOperation;
    		this.algorithm = md2Algorithm;
    	}

        @Override
        boolean isValidMacLength(int count){
        	// A verify response is a single byte instead of a MAC, so only length 1 passes.
        	return count == 1;
        }
        @Override
        protected int engineGetMacLength() {
        	if(this.key.isVersioned()) { return 19; }
            return 16;
        }

        
        @Override
        protected void initSpi(AlgorithmParameterSpec params)
        {
            this.macValue = (MACValue)params;
        }
    }

	public static class HmacMD5Verify extends NAEHMac 
	{
		public HmacMD5Verify()
		{
			this.opType = macVerifyOperation;
			this.algorithm = md5Algorithm;
		}

        @Override
        protected void initSpi(AlgorithmParameterSpec params)
        {
            this.macValue = (MACValue)params;
        }

        @Override
        boolean isValidMacLength(int count){
        	return count == 1;
           }
        
        /**
         * The MAC length here matches HmacMD5 and is used only to preallocate output slots on the
         * server bulk path.
         */
        @Override
        protected int engineGetMacLength() {
        	if(this.key.isVersioned()) { return 19; }
			return 16;
			}
        
    }

    public static class HmacSHA1Verify extends NAEHMac 
	{
		public HmacSHA1Verify()
		{
			this.opType = macVerifyOperation;
			this.algorithm = sha1Algorithm;
		}

        @Override
        boolean isValidMacLength(int count){
        	return count == 1;
         }
        
        @Override
        protected int engineGetMacLength() {
    	  
        	if(this.key.isVersioned())  { return 23; }
			return 20;
			}
        
        @Override
	    protected void initSpi(AlgorithmParameterSpec params)
	    {
	        this.macValue =  (MACValue)params;
	    }
    }
    

    public static class HmacSHA256Verify extends NAEHMac 
	{
		public HmacSHA256Verify()
		{
			this.opType = macVerifyOperation;
			this.algorithm = sha256Algorithm;
		}
		
		@Override
		 boolean isValidMacLength(int count){
			 return count == 1;
		}
		
		@Override
		protected int engineGetMacLength() {
			if (this.key.isVersioned()) {
				return 35;
			}
			return 32;
 
    }
		
		 @Override
		    protected void initSpi(AlgorithmParameterSpec params)
		    {
		        this.macValue =  (MACValue)params;
		    }

	}

    public static class HmacSHA384Verify extends NAEHMac 
	{
		public HmacSHA384Verify()
		{
			this.opType = macVerifyOperation;
			this.algorithm = sha384Algorithm;
		}

		@Override
		 boolean isValidMacLength(int count){
			 return count == 1;
	         }
	         
		@Override
		protected int engineGetMacLength() { 
			if(this.key.isVersioned())  { return 51;}
			return 48;
			}
		
		 @Override
		    protected void initSpi(AlgorithmParameterSpec params)
		    {
		        this.macValue =  (MACValue)params;
		    }

	}

    public static class HmacSHA512Verify extends NAEHMac 
	{
		public HmacSHA512Verify()
		{
			this.opType = macVerifyOperation;
			this.algorithm = sha512Algorithm;
		}

		@Override
		 boolean isValidMacLength(int count){
			 return count == 1;
	            }
	        
	         @Override
	         protected int engineGetMacLength() {
	         	 if(this.key.isVersioned())
	            { return 67;}
	 		    return 64;
	 			}
	         
	         @Override
			    protected void initSpi(AlgorithmParameterSpec params)
			    {
			        this.macValue =  (MACValue)params;
			    }

		}

  /**
   * Holds data from small server updates until a chunk is flushed; reinitialize and processBulk
   * replace it with a new 2048-byte array.
   */
  private byte[] buffer = new byte[2048];
  /**
   * Grows by doubling in engineDoFinal and is kept across operations, so later responses reuse the
   * larger array.
   */
  private byte[] responseBuffer = new byte[200];
  /**
   * Number of bytes in buffer not yet sent; always less than buffer.length after engineUpdate
   * returns.
   */
  private int bufferedLen = 0;
  /**
   * Set when an adopted batch still needs a batch start written before this instance's data.
   */
  private boolean batchStartPending;
}
