package com.dalberex.security.nae;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.kmip.api.ObjectType;
import com.dalberex.internal.session.Connection;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <code>NAEKeyGenerator</code> allows applications to create cryptographic 
 * keys using this <code>KeyGenerator</code> subclass.  The application
 * provides encryption algorithm and the key name as parameters and a key 
 * of the specified algorithm is generated on the NAE-XML Server.  A shell 
 * key object is returned which encapsulates the key name and a session object. 
 *
 * @see javax.crypto.KeyGenerator
 * @see NAESecretKey
 */
class NAEKeyGenerator extends KeyGeneratorSpi {
	
	private static final Logger log = LogManager.getLogger(NAEKeyGenerator.class);
    private KeyName keyName = null;
    /**
     * Stays -1 until engineInit copies a length from the spec.
     */
    private int keyLength = -1;
    private NAESessionInterface session = null;
    /**
     * Set by engineInit and cleared by each engineGenerateKey, so every generated key needs its
     * own init call.
     */
    private boolean initialized = false;
    AlgorithmElement algorithm;
    boolean exportable = true;
    boolean deletable = true;
    boolean versioned = false;   
    KeyPermissions keyPermissions = null;
    CustomAttributes customAttributes =null;
    NAEParameterSpec parameterSpec;
    KMIPAttributes kmipAttributes;
    boolean kmipMode = false;
    
    /**
     * Class Constructor
     * @param algorithmName The name of the key algorithm to use, e.g. AES.
     */
    NAEKeyGenerator(String algorithmName){
    	super();
    	if(algorithmName==null)
			throw new IllegalArgumentException("Null algorithm name");
		// AlgorithmElement rejects an empty name or one longer than 256 bytes, so those fail here
		// at construction.
		algorithm = new AlgorithmElement(algorithmName);
    }
    
   /**
    * Not supported. 
    * @see #engineInit(AlgorithmParameterSpec, SecureRandom)
    */
    @Override
    protected void engineInit(SecureRandom random) {
        log.error("This method is not supported.");
        throw new UnsupportedOperationException(
        		"This method is not supported.  Call init(NAEParameterSpec) " +
        		"to set the key name and other key params " +
        		"before generating the key"); 
    }
    
    /**
     * Copies the parameters of the given NAEParameterSpec into this
     * KeyGenerator. An instance of NAEParameterSpec is expected.
     * 
     * @param genParamSpec the generation parameters - has to be NAEParameterSpec
     * @exception InvalidAlgorithmParameterException on invalid or illegal
     *    parameter params.
     * @see NAEParameterSpec
     */
    @Override
    protected synchronized void engineInit(AlgorithmParameterSpec genParamSpec, 
    		SecureRandom random) throws InvalidAlgorithmParameterException {
    	
    	log.entry();
		
		// instanceof is false for null, so a null spec is rejected here as well.
		if(!(genParamSpec instanceof NAEParameterSpec)) {
			log.error("An instance of NAEParameterSpec expected");			
			throw new InvalidAlgorithmParameterException("An instance of NAEParameterSpec expected");
		}
		parameterSpec = (NAEParameterSpec)genParamSpec;
		keyName = parameterSpec.keyName;
		keyLength = parameterSpec.keyLength;
		session = parameterSpec.session;
		
		exportable = parameterSpec.exportable; 
        deletable = parameterSpec.deletable;
        versioned = parameterSpec.versioned;      
        customAttributes = parameterSpec.attributes; 
        kmipAttributes = parameterSpec.kmipAttributes;
        kmipMode = parameterSpec.usesKmip;
        
        // keyPermissions is replaced only when the spec carries permissions.
        if(parameterSpec.permissions != null)
        	this.keyPermissions = new KeyPermissions(parameterSpec.permissions);
	   
		log.exit();
		// Set only after every field is copied. A spec that is rejected throws earlier and leaves
		// the flag unchanged.
		initialized = true;
	}    
    
    /**
     * Not supported.
     * @see #engineInit(AlgorithmParameterSpec, SecureRandom)
     */
    @Override
    protected void engineInit(int keysize, SecureRandom random) {
    	log.error("This method is not supported.");
        throw new UnsupportedOperationException("This method is not supported." +
        		"call KeyGenerator.init(NAEParameterSpec) to" +
        		"set the key name and other key params " +
        		"before generating the key"); 
    }
    
    /**
     * Initiates the key generation process on the server and on return 
     * creates a shell key and returns it.  A shell key is an instance of 
     * <code>NAESecretKey</code> class, which contains only a reference or name 
     * of the key on the server.  
     * <code>engineInit</code> must be called before each invocation
     * of the generateKey() method.  
     *
     * @return A shell SecretKey.
     * @exception NAEException if the key generation cannot be completed due
     * to various reasons. 
     */
    @Override
    protected synchronized SecretKey engineGenerateKey() {
    	log.entry();
    	
    	if(!initialized) {
    		log.error("The key generator should be initialized using\n" +
				" init(NAEParameterSpec) before each invocation of generateKey()");			
    		throw new IllegalStateException("The key generator should be initialized using\n" +
				" init(NAEParameterSpec) before each invocation of " +
				"  generateKey()");
    	}
    	// Cleared before any network work, so a failed generation still needs a new init.
    	initialized = false;
    	
		Connection conn = null;
		KeyGenResponseProcessor processor=null;		
		try{
			// Any failure to obtain a connection reaches the caller as an NAEException.
			conn = NAESessionBase.getFirstConnection(session);
		}catch(Exception e) {
			log.error("Cannot get connection. {}", e);    
			throw new NAEException(e);
		}
		// The same ID is written into the request and used to match the response.
		long requestID = conn.nextRequestID();		
		
		// The spec's usesKmip flag chooses the protocol for both the request and its response.
		if (!kmipMode) {
			sendXmlRequest(conn, requestID);
			
			processXmlResponse(conn, requestID);
		}
		else {
			sendKmipRequest(conn, requestID);
			try {
				processKmipResponse(conn, requestID);
			} catch (Exception e) {
				log.error("Error processing KMIPSecretKeyResponse {}", e);
				throw new NAEException (e); 
			} 

		}
		// The key-to-device mapping is recorded only when the cluster delay is nonzero. Failures
		// are logged and ignored, and the key is still returned.
		try{
			if(Config.s_clusterSynchronizationDelay!=0L){
				if(session  == null){
					// A null session becomes the default session here, and that session is then
					// used for freeing the connection and for the returned key.
					session  = DalberexProvider.getDefaultSession();
				}
				session.recordKeytoDeviceIPMapping(keyName.getName(),conn.getIPAddress());
			}
		}catch(Exception e){
			log.error("Could not save sticky key.");
		}
		
		try {
			// The connection is returned with false here, whereas the error paths pass true. A
			// failure at this step is reported as a replication failure.
			NAESessionBase.freeConnectionImpl(session, conn, false);			
		} catch(Exception  e) {
			log.error("Could not replicate key: {}", e);
			throw new NAEException("Could not replicate key", e);
		}	
				
    	// The returned key holds only the name and session, with no key material.
    	SecretKey reference = new NAESecretKey(keyName.getName(), session);
		
    	log.exit(reference);
		return reference;
    }
    
	/**
	 * If the write fails, the connection is closed and freed with true. Errors while freeing are
	 * dropped so the write error is the one thrown.
	 */
	private void sendXmlRequest(Connection conn, long requestID) throws NAEException {
		// Write Key Generation request to the socket
		log.debug("Send XML request to NAE Server {}",  new Object []{conn.getIPAddress()});
		try{
			XMLRequest.writeKeyGenRequest(conn, requestID, keyName, keyLength, algorithm,
					keyPermissions,exportable,deletable,versioned,customAttributes, conn.getVersionString(),conn.getVersionPerRequest());
				
		} catch(Exception e) {
			conn.close();
			log.error("Could not write key gen request: {}", e);
			try {
				NAESessionBase.freeConnectionImpl(session, conn, true);			
			} catch(IOException ioe) {
				
			}
			throw new NAEException("Could not write key gen request", e);
		}
	}
	
	/**
	 * On any parse failure the connection is closed and freed before an NAEException is thrown.
	 */
	private void processXmlResponse(Connection conn, long requestID) throws NAEException {
		// Process the response of the Key Generation request
		try {
	   		KeyGenResponseProcessor processor = new KeyGenResponseProcessor();
           	processor.processResponse(conn, Long.toString(requestID));		           
           	log.info("[{}] [-] [{}] [{}] [op={}] [{}] {}",new Object[]{conn.getLogString(), ((session != null)?session.getUser():""), new Long(requestID),"KeyGen",keyName.getName(), "Success"});
       } catch(Exception e) {
           log.error("Could not process key gen response: {}", e);
           conn.close();
           try {
               NAESessionBase.freeConnectionImpl(session, conn, true);
           } catch(IOException ioe) {       	   
        	   log.error("got exception while free connection:" + ioe);
           }
           throw new NAEException("Could not process key gen response", e);
       }
	}
	
		
	/**
	 * If the write fails, the connection is freed with true and the cause is wrapped in an
	 * NAEException.
	 */
	private void sendKmipRequest(Connection conn, long requestID) throws NAEException {
		// Write KMIP Key Generation request to the socket
		log.debug("Send KMIP request to NAE Server {}",  new Object []{conn.getIPAddress()});
		try{
			KMIPRequest.writeKeyGenRequest(conn, requestID, keyName, ObjectType.ObjectTypes.SymmetricKey, keyLength, 
					parameterSpec.permissions, algorithm,kmipAttributes);
		} catch(Exception e) {
			log.error("Exception writing KMIP key gen request: {}", e);
			try {
				NAESessionBase.freeConnectionImpl(session, conn, true);			
			} catch(IOException ioe) {
				log.error("Exception closing connection: {}", ioe);
			}
			throw new NAEException("Could not write KMIP key gen request", e);
		}
	}
	
	
	/**
	 * Failures are thrown as an NAEException, which engineGenerateKey wraps once more.
	 */
	private void processKmipResponse(Connection conn, long requestID) throws Exception{
		// Process the response of the Key Generation request
		try {
	   		KMIPResponse processor = new KMIPResponse();
	   		processor.processSecretKeyResponse(conn, requestID); 
           
           	log.info("[{}] [-] [{}] [{}] [op={}] [{}] {}",new Object[]{conn.getLogString(),  ((session != null)?session.getUser():""), new Long(requestID),"KeyGen",keyName.getName(),"Success"});
       } catch(Exception e) {
           log.error("Could not process key gen response: {}", e);
           conn.close();
           try {
               NAESessionBase.freeConnectionImpl(session, conn, true);
           } catch(IOException ioe) {     
           }
           throw new NAEException("Could not process key gen response", e);
       }
	}	
}
