package com.dalberex.security.nae;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.fips.FipsException;
import com.dalberex.internal.fips.FipsUtility;
import com.dalberex.internal.kmip.api.ApplicationNamespace;
import com.dalberex.internal.kmip.api.Attribute;
import com.dalberex.internal.kmip.api.AttributeName;
import com.dalberex.internal.kmip.api.BatchErrorContinuationOption;
import com.dalberex.internal.kmip.api.ManagedObject;
import com.dalberex.internal.kmip.api.NameValue;
import com.dalberex.internal.kmip.api.ObjectType;
import com.dalberex.internal.kmip.api.RequestHeader;
import com.dalberex.internal.kmip.api.RequestMessage;
import com.dalberex.internal.kmip.api.ResponseBatchItem;
import com.dalberex.internal.kmip.api.ResponseMessage;
import com.dalberex.internal.kmip.api.ResponsePayload;
import com.dalberex.internal.kmip.api.SecretData;
import com.dalberex.internal.kmip.api.ServerInformation;
import com.dalberex.internal.kmip.api.UniqueIdentifier;
import com.dalberex.internal.kmip.api.VendorIdentification;
import com.dalberex.internal.session.Connection;
import com.dalberex.internal.session.LoadBalancerFactory;
import com.dalberex.internal.session.Session;
import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.xml.XMLException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A KMIPSession is instantiated through the getSession static methods.
 */
public class KMIPSession extends Session implements NAESessionInterface {
	public AtomicBoolean isBatching = new AtomicBoolean(false);
	/**
	 * A single static KMIPBatch is shared by every session. Per-session state inside it is keyed
	 * by the session instance.
	 */
	private final static KMIPBatch batch = new KMIPBatch();
	public AtomicInteger batchID = new AtomicInteger(0);
	private final static Logger logger = LogManager.getLogger(KMIPSession.class);

	private static LocalKey localKey = null;
	private String cachePath = null;
	private PassphraseMask passphraseMask = null;
	private NAEKeyCachePassphrase passphraseCallback = null;
	private static boolean fipsInitialized = false;
	private String cryptoMessage = null;
	
	static {
		// Registers the provider only if no provider of that name exists, so loading this class
		// never adds a second one.
		if (null == Security.getProvider("DalberexProvider")) {
			Security.addProvider(new DalberexProvider());
		}
	}
	
	private static void verifyConnection() throws NAEException {
		// A first protocol entry of 0 is refused. The message names it as TCP, which KMIP sessions
		// cannot use.
		if (((Integer) Config.s_protocol.get(0)).intValue() == 0) {
			throw new NAEException(
					"Cannot base SafeNet provider KMIPSession on TCP Protocol as configured in properties file.");
		}
	}

	public static KMIPSession getSession(NAEClientCertificate clientCert) throws NAEException {
		verifyConnection();
		try {
			return new KMIPSession(clientCert);
		} catch (Exception e) {
			logger.error("Cannot get NAE session. {}", e);
			throw new NAEException(e);
		} 
	}

	public static KMIPSession getSession(char[] passphrase) throws NAEException {
		verifyConnection();
		try {
			return new KMIPSession(passphrase);
		} catch (Exception e) {
			logger.error("Cannot get NAE session. {}", e);
			throw new NAEException(e);
		}
	}
	
	public static KMIPSession getSession(NAEClientCertificate clientCert, char[] passphrase) throws NAEException {
		verifyConnection();
		try {
			return new KMIPSession(clientCert, passphrase);
		} catch (Exception e) {
			logger.error("Cannot get NAE session. {}", e);
			throw new NAEException(e);
		} 
	}

	public static KMIPSession getSession(NAEKeyCachePassphrase passphraseCallback) throws NAEException {
		verifyConnection();
		try {
			return new KMIPSession(passphraseCallback);
		} catch (Exception e) {
			logger.error("Cannot get NAE session. {}", e);
			throw new NAEException(e);
		}
	}

	KMIPSession(NAEKeyCachePassphrase passphraseCallback) throws IOException,
			XMLException {
		super(LoadBalancerFactory.createLoadBalancer(LoadBalancerFactory.BalancerType.KMIP), null, null);
		this.passphraseCallback = passphraseCallback;
	}

	KMIPSession(char[] phrase) throws IOException, XMLException {
		super(LoadBalancerFactory.createLoadBalancer(LoadBalancerFactory.BalancerType.KMIP), null, null);
		// An empty passphrase is treated like a null one, so getPassphrase falls through to the
		// callback or null.
		if (phrase == null || phrase.length == 0) {
			passphraseMask = null;
		} else {
			passphraseMask = new PassphraseMask(phrase);
		}
	}
	
	KMIPSession(NAEClientCertificate clientCert, char[] phrase) throws IOException, XMLException {
		super(LoadBalancerFactory.createLoadBalancer(LoadBalancerFactory.BalancerType.KMIP, clientCert.getAlias(), clientCert.getPassword()), null, null);
		if (phrase == null || phrase.length == 0) {
			passphraseMask = null;
		} else {
			passphraseMask = new PassphraseMask(phrase);
		}
	}

	KMIPSession(NAEClientCertificate clientCert) throws IOException, XMLException {
		super(LoadBalancerFactory.createLoadBalancer(LoadBalancerFactory.BalancerType.KMIP, clientCert.getAlias(), clientCert.getPassword()), null, null);
	}

	KMIPSession() throws IOException, XMLException {
		super(LoadBalancerFactory.createLoadBalancer());
	}

	/*-----------------------------------------------------------
	 * Methods 
	 ----------------------------------------------------------*/	
	
	/**
	 * Indicates to associated KMIPSession to begin queueing up requests as a batch.  These requests will only be processed after flushBatch() is called.
	 */
	public void startBatching() {
		isBatching.set(true);
	}

	
	/**
	 * Will send the queued up batch (after a call to startBatching() ) to the server for processing.
	 * 
	 * @return The KMIPBatchResults instance containing results for the batch
	 * @throws IOException
	 */
	public synchronized KMIPBatchResults flushBatch() throws IOException {
		// Returns null rather than throwing when no batch was started or the batch was already
		// flushed.
		if (!isBatching.get()) {
			return null;
		}
		
		Connection conn = null;
		// The flag is cleared before any I/O, so if getting the connection, writing or reading
		// fails, the session has already left batching mode and later requests are no longer
		// queued.
		isBatching.set(false);
		
		try {
			conn = NAESessionBase.getFirstConnection(this);
		} catch (Exception e) {
			logger.error("Cannot get connection. {}", e);
			throw new NAEException(e);
		}
		
		RequestMessage rm = KMIPBatch.getRequestMessage(this);

		// An empty batch is rejected after batching has already been switched off.
		if (rm.getBatchItems().size() == 0) {
			releaseConnection(conn);
			throw new NAEException("Current batch has no batch items");
		}
		rm.setRequestHeader(new RequestHeader());
		// The batch count in the header must equal the number of items actually sent.
		rm.getRequestHeader().setBatchCount(rm.getBatchItems().size());
		// Ask the server to continue with the remaining batch items after an error
		rm.getRequestHeader().setBatchErrorContinuationOption(new BatchErrorContinuationOption(BatchErrorContinuationOption.BatchErrorContinuation.Continue));
		
		KMIPResponse rsp = new KMIPResponse(); 
		ResponseMessage responseMessage;
		try {
			KMIPRequest.writeRequest(conn, rm, "KMIPSession.flushBatch", "Error writing KMIP batch");
			responseMessage = rsp.getResponseMessage(conn);
		} catch (Exception e) {
			// A connection that failed mid-write or mid-read is freed as bad.
			freeConnectionImpl(this, conn, true);
			throw e;
		}
		// The connection is returned to the pool once the response is fully read, before parsing,
		// so parsing never holds it.
		releaseConnection(conn);

		return buildBatchResults(responseMessage);
	}

	/**
	 * This method instantiates the KMIPBatchResults from the ResponseMessage
	 * 
	 * @param responseMessage the returned ResponseMessage from the KMIP server
	 * @return KMIPBatchResults KMIPBatchResults that represents the ResponseMessage passed in
	 */
	private KMIPBatchResults buildBatchResults(ResponseMessage responseMessage) {
		KMIPBatchItemResult result = null;
		KMIPBatchResults results = new KMIPBatchResults();

		for (ResponseBatchItem rbi : responseMessage.getResponseBatchItems()) {
			result = new KMIPBatchItemResult();
			KMIPAttributes kma = result.getAttributes();
			result.setStatus(rbi.getResultStatus().getResultStatus());
			// Only a failed item's result message is read. A successful item is not expected to
			// carry one.
			if (result.getStatus() != KMIPResultStatuses.Statuses.Success) {
				result.setStatusMessage(rbi.getResultMessage().getResultMessage());
			}
			
			result.setOperation(rbi.getOperation().getOperationType());
			
			// Payload entries other than UIDs, managed objects and attributes are ignored.
			for(Object o : rbi.getResponsePayload().getAllResponsePayload()){
				if (o instanceof UniqueIdentifier) {
					result.addUID(((UniqueIdentifier) o).getUniqueIdentifier());
				} else if (o instanceof ManagedObject) {
					// Only one key material is kept per item. A later ManagedObject in the same
					// payload replaces an earlier one.
					result.setKeymaterial(extractKeyMaterial((ManagedObject) o));
				} else if (o instanceof Attribute){
					kma.add((Attribute) o);
				}
			}
			
			// Results are keyed by the batch ID's string form. Two items with the same ID keep
			// only the last one.
			results.put(rbi.getBatchId().toString(), result);
		}
		
		// clean up the batch kept for this session
		KMIPBatch.dropSession(this);
		
		return results;
	}
	
	/**
	 * Saves the current batch to a File, without performing the batch on the server
	 *  
	 * @param filespec the path of the file where the batch data should be saved
	 * @throws IOException
	 */
	public void saveBatch(String filespec) throws IOException {
		saveBatch(new File(filespec));
	}
	
	/**
	 * Saves the current batch to a File, without performing the batch on the server
	 *  
	 * @param file the file where the batch data should be saved
	 * @throws IOException
	 */
	public void saveBatch(File file) throws IOException {
		if (file == null) {
			throw new NAEException("File specified is null");
		}
		
		// Saving does not end batching or drop the queued items. The same batch can still be
		// flushed or aborted afterwards.
		if (!isBatching()) {
			throw new NAEException("Can only save a batch KMIPSession. Call startBatching() first");
		}
		
        FileOutputStream fos = null;
        RequestMessage rm = KMIPBatch.getRequestMessage(this);        
 
        if (rm != null) {
        	
        	if (rm.getBatchItems().size() == 0) {
        		throw new NAEException("Batch has no batch items");
        	}
        	
       		// Encoding happens before the FileOutputStream is opened. An encoding failure
       		// therefore leaves an existing file untouched instead of truncating it.
       		byte encoded[] = rm.encode();
       		
    		try {
			    fos = new FileOutputStream(file);
			    fos.write(encoded);         
            }
            finally {
            	if (fos != null) {
            		fos.close();
            	}
            }                              
       		
        } else {
 			throw new NAEException("Cannot save null request");
        }        
	}
	
	/**
	 * This method executes a KMIP Batch previously saved to a File.  The batch will be
	 *  executed on the server (if there are no communication or server problems) and the 
	 *  results of each batch item operation will be returned.
	 *  
	 * @param fileSpec the path of the file holding the previously saved batch 
	 * @return KMIPBatchResults from the batch executed on the server from the given file
	 * @throws IOException
	 */
	public KMIPBatchResults executeBatchFile(String fileSpec) throws IOException,Exception {
		return executeBatchFile(new File(fileSpec));
	}

	/**
	 * This method executes a KMIP Batch previously saved to a File.  The batch will be
	 *  executed on the server (if there are no communication or server problems) and the 
	 *  results of each batch item operation will be returned.
	 *  
	 * @param file the file holding the previously saved batch 
	 * @return KMIPBatchResults from the batch executed on the server from the given file
	 * @throws IOException
	 */
	public KMIPBatchResults executeBatchFile(File file) throws IOException, Exception {
		// buildBatchResults ends with KMIPBatch.dropSession(this), so running a file while a batch
		// is being queued would discard that queued batch. Hence the refusal.
		if (isBatching()) {
			throw new NAEException("Session is already batching. Call flush() or abort() first");
		}
		if (!file.exists()) {
			throw new NAEException("Non-existant file: " + file.getAbsolutePath());
		}

		FileInputStream fis = new FileInputStream(file);

		if (file.length() == 0) {
			fis.close();
			throw new NAEException("KMIP Batch file is empty: " + file.getAbsolutePath());
		}

		// The whole file is read into one buffer sized from file.length().
		byte[] fileContent = new byte[(int) file.length()];
		fis.read(fileContent);
		fis.close();
		
		Connection conn = NAESessionBase.getConnection(this);
		// The connection is registered with KMIPBatch for this session. buildBatchResults later
		// clears that state through dropSession.
		KMIPBatch.addSessionConnection(this, conn);
		// The file bytes go to the server exactly as saveBatch wrote them. No header or batch
		// count is rebuilt here.
		KMIPRequest.writeRawRequest(conn, fileContent);		
		
		KMIPResponse r = new KMIPResponse();
		ResponseMessage rm = r.getResponseMessage(conn);
		
		releaseConnection(conn);

		return buildBatchResults(rm);
	}

    /**
     * @param sk
     * @return a copy of the key material of the managed object
     */
	private byte[] extractKeyMaterial(ManagedObject sk){
		// The key material is copied so the returned array does not share storage with the parsed
		// managed object.
		int kmLength = sk.getKeyBlock().getKeyValue().getKeyMaterial().getKeyMaterial().length;
    	byte[] km = new byte[kmLength];
    	System.arraycopy(sk.getKeyBlock().getKeyValue().getKeyMaterial().getKeyMaterial(), 0, km, 0, kmLength);
    	return km;
	}
	
	/**
	 * This is synchronized with flushBatch, so an abort cannot interleave with a flush of the same
	 * session.
	 */
	public synchronized void abortBatch() {
	    KMIPBatch.abortBatch(this);
	    isBatching.set(false);
	}
	
	public void printPersistentCache() {
		LocalKey.printPersistentCache(cachePath, this.getPassphrase());
	}

	@Override
	public Key getLocalKey(NAEKey key) {
		// localKey is static and created lazily, so all sessions share one LocalKey. Only the
		// cache path passed in differs per session.
		if (localKey == null) {
			localKey = new LocalKey();
		}
		return localKey.getKey(key, cachePath);
	}

	@Override
	public byte[] getLocalDefaultIV(String keyName) {
		if (localKey == null) {
			localKey = new LocalKey();
		}

		return localKey.getDefaultIV(keyName);
	}

	@Override
	public void cacheLocalKey(NAEKey key, KeyExportData[] keyData,
			boolean allVersion) {
		if (localKey == null) {
			localKey = new LocalKey();
		}
		localKey.cacheKey(key, keyData, cachePath, false);
	}
	@Override
	public void writeToDisk(NAEKey key) {
		if (localKey == null) {
			localKey = new LocalKey();
		}
		localKey.writeToDisk(key, cachePath);
	}

	@Override
	public char[] getPassphrase() {
		// Precedence: a stored passphrase first, then the callback, otherwise null. A null or
		// empty char[] given to a constructor counts as no passphrase.
		if (passphraseMask == null) {
			if (passphraseCallback == null) {
				return null;

			} else {
				return passphraseCallback.getPassphrase(this);
			}
		} else {
			return passphraseMask.unmask();
		}
	}
	
	@Override
	public void logEvent(String logMessage) throws NAEException 	{
		Connection conn = null;
		long requestID = 0;
		if (logMessage == null || logMessage.length() == 0) {
			throw new NAEException("Log message is empty.");
		}
		try{
			// RecordEvent is an XML request, so it goes to the XML port through the default session.
			conn = NAESessionBase.getConnection(null);
			requestID = conn.nextRequestID();
			// The message is sent Base64-encoded, so any characters survive the XML request.
			String msg = Base64.encodeBytes(DalberexProvider.toByteArray(logMessage));
			XMLRequest.writeRecordEventRequest(conn, requestID, msg, conn.getVersionString(), conn.getVersionPerRequest());
		} catch(Exception e) {
			logger.error("Could not write record event request. {}", e);
			// The connection is closed before it is freed as bad, so the pool does not hand it out
			// again.
			if (conn != null) {
				conn.close();
				try {
					freeConnectionImpl(this, conn,true);
				} catch (IOException e1) {
				}
			}
			NAEException.throwChainedException("Could not write record event request", e);
		}

		try{
			RecordEventResponseProcessor processor = new RecordEventResponseProcessor();
			processor.processResponse(conn,Long.toString(requestID));
			
			logger.info("[{}] [-] [{}] [{}] [op={}] [{}] {}",
							new Object[] { conn.getLogString(),
							getUser(), new Long(
							requestID), "RecordEvent",
							logMessage, "Success" });
			
		} catch (Exception e) {
			logger.error("Read error. {}", e);
			conn.close();
			try {
				freeConnectionImpl(this, conn,true);
			} catch (IOException e1) {
			}
			NAEException.throwChainedException(e);
		}
		try{
			// Only after a successful read is the connection returned to the pool as good.
			freeConnectionImpl(this, conn,false);
		} catch (IOException e) {
			throw new NAEException(e);
		}
	}	
	

	@Deprecated
	public void setCryptoMessage(String message) throws NAEException 	{
		if ( message == null || message.length() == 0) 		throw new NAEException("Crypto message is empty.");
		// The accepted length is 1 to 1024 characters. Null and empty are rejected first.
		if (message.length() > 1024) throw new NAEException("Crypto message is too long.");
		this.cryptoMessage = message;
	}	
	
	@Override
	@Deprecated
	public String getCryptoMessage() {
		return this.cryptoMessage;
	}
	
	/**
	 * Closes this session and returns the backing connection to the connection
	 * pool.
	 */
	@Override
	public synchronized void closeSession() {
		// The FIPS flag is static, so it is shared by all sessions. It is cleared only when
		// finalization succeeds. If nativeFinalize throws, the batch is not aborted and
		// super.closeSession() is not reached.
		if (fipsInitialized) {
			try {
				FipsUtility.nativeFinalize();
				fipsInitialized = false;
			} catch (FipsException e) {
				logger.error("Cannot finalize the FIPS library. {}", e);
				throw new NAEException(e);
			}
		}
		
		if (isBatching()) {
			abortBatch(); 
		}
		
		super.closeSession();
 	}
	
	@Override
	protected void finalize() {
	  // A batch still open when the session is collected is aborted, as closeSession would do.
	  if (isBatching()) {
		  abortBatch(); 
    }
	}
	

	@Override
	public boolean isClosed() {
		return super.isClosed();
	}

	public boolean isBatching() {
		return isBatching.get();
	}

	@Override
	public void validate() {
		super.validate();
	}

	/**
	 * Returns a connection of the given session, or of the provider's default
	 * session when none is given.
	 */
	static final Connection getConnectionFor(KMIPSession session) throws IOException, XMLException {
		// A null session falls back to the provider's default session.
		if (session != null) {
			return session.getConnectionImpl();
		}
		return getConnectionFor((KMIPSession) DalberexProvider.getDefaultSession());
	}

	public void freeConnectionImpl(KMIPSession session, Connection conn, boolean isBad) throws IOException {
		if (session != null) {
			freeConnectionImpl(conn, isBad);
		} else {
			try {
				// A null session frees through the default session. XMLException from looking it
				// up surfaces as a plain IOException.
				freeConnectionImpl((KMIPSession) DalberexProvider.getDefaultSession(), conn, isBad);
			} catch (XMLException e) {
				logger.error("Connection error. {}", e);
				throw new IOException();
			}
		}
	}
	
	/*-----------------------------------------------------------
	 * Passphrase inner-class 
	 ----------------------------------------------------------*/
	
	/**
	 * Keeps the passphrase XOR-masked in memory.
	 */
	private final class PassphraseMask {
		private int[] maskedPhrase;
		private byte[] mask = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

		PassphraseMask(char[] passphrase) {
			int len = passphrase.length;
			maskedPhrase = new int[len];
			for (int i = 0; i < len; i++) {
				// Since & binds tighter than ^, this is (0xFFFF & c) ^ mask[k]. A char is 16 bits,
				// so the AND keeps the full value. The mask index wraps every mask.length entries:
				// with a 20-char passphrase, indexes 16 to 19 reuse mask[0] to mask[3].
				maskedPhrase[i] = 0xFFFF & (int) passphrase[i] ^ mask[i % mask.length];
			}
		}

		private char[] unmask() {
			int len = maskedPhrase.length;
			char[] phrase = new char[len];
			for (int i = 0; i < len; i++) {
				// XOR with the same mask byte at the same index restores the original char. Each
				// call returns a new array, so the caller may clear it without touching the stored
				// masked form.
				phrase[i] = (char) (maskedPhrase[i] ^ mask[i % mask.length]);
			}
			return phrase;
		}
	}
	
	/**
	 * This method returns a set of String with unique identifiers of findings.
	 * The method returns all available identifiers.
	 * @return the unique identifiers found
	 * @throws Exception 
	 * @throws NAEException 
	 */
	public Set<String> locate() throws NAEException, Exception{
		// A null attribute list asks the server for every object.
		return locate(null);
	}
	
	/**
	 *  This method returns a set of String with unique identifiers of findings.
	 *  This method allows combining multiple attributes in a locate operation
	 *  to find keys that match all attributes.
	 * @param attrs the attributes to match, or null for all objects
	 * @return the unique identifiers found
	 * @throws Exception
	 * @throws NAEException
	 */
	public Set<String> locate(KMIPAttributes attrs) throws NAEException, Exception{
		Set<String> uniqueAttributeIDs = new HashSet<String>();
		Connection conn = NAESessionBase.getConnection(this);
		logger.debug("Send request to NAE Server {}", conn.getIPAddress());
		long requestID = conn.nextRequestID();		
		long batchid = KMIPRequest.writeLocateRequest(conn, requestID, attrs == null ? null : attrs.getAttributeList());
		KMIPResponse r = new KMIPResponse();
		ResponseMessage rm = r.getResponseMessage(conn);
		releaseConnection(conn);
		
		for(ResponseBatchItem rbi : rm.getResponseBatchItems()){
			// The response item is matched by comparing its batch ID bytes, decoded with the
			// default charset, to the decimal string of the ID returned by the writer. Items with
			// any other ID are ignored.
			if (new String(rbi.getBatchId().getBatchID()).equals(Long.toString(batchid))){
				// A matching item without a payload yields an empty set, not null. Duplicate UIDs
				// collapse in the set.
				if (rbi.getResponsePayload() != null){
					for(Object item : rbi.getResponsePayload().getAllResponsePayload()){
						if (item instanceof UniqueIdentifier) {
							UniqueIdentifier uniqueIdentifierResponse = (UniqueIdentifier) item;
							uniqueAttributeIDs.add(uniqueIdentifierResponse.getUniqueIdentifier());
						}
					}
				}
			}
		}
		return uniqueAttributeIDs;
	}

	private void releaseConnection(Connection conn) throws NAEException {
		try {
			NAESessionBase.freeConnectionImpl(this, conn, false);
		} catch (IOException e) {
			throw new NAEException(e);
		}
	}

	/**
	 * This method sends a get managed object request to NAE Server based on 
	 * given UID parameter. From the response, top level class object is 
	 * constructed and returned back to user.
	 * @param UID
	 * @return Object
	 * @throws NAEException
	 * @throws Exception
	 */
	public Object getManagedObject(String UID) throws NAEException, Exception{
		Connection conn = NAESessionBase.getConnection(this);
		// The UID is resolved to a name and a type first. Each branch below then fetches the
		// object again by name.
		NameAndType nameType = lookupNameAndType(UID, conn);

		String name = nameType.getName();

		switch(nameType.getObjectType()) {
			case PublicKey:
				return NAEKey.getPublicKey(name, this);
			case PrivateKey:
				return NAEKey.getPrivateKey(name, this);
			case SymmetricKey:
				return NAEKey.getSecretKey(name, this);
			case SecretData:
				// Secret data is fetched once more, only to learn its secret data type for the
				// KMIPSecretData constructor.
				ResponsePayload rp = getManagedObjectPayload(name);
				SecretData sd =  (SecretData) rp.getManagedObject();
				KMIPSecretData.SecretDataType sdt = sd.getSecretDataType().getSecretDataType();
				return new KMIPSecretData(name, sdt, this);
			case Template:
				return new KMIPTemplate(this, name);
			case Certificate:
				return new NAECertificate(name, this);
			default:
				throw new NAEException("Cannot determine type for UniqueIdentifier: " + UID);
		}
	}

	/**
	 * Convenience method to lookup the name and object type for a UID
	 * 
	 * @param UID the id for which to lookup name and objectType
	 * @param conn the connection to use
	 * @return NameAndType containing the name and ObjectType for the UID
	 * @throws IOException on error
	 * @throws NAEException on error
	 * @throws Exception on error
	 */
	private NameAndType lookupNameAndType(String UID, Connection conn) throws IOException, Exception, NAEException {
		logger.debug("Send request to NAE Server {}", conn.getIPAddress());
		String name = null;
		long requestID = conn.nextRequestID();
		long batchid = KMIPRequest.writeTypeNameRequest(conn, requestID, UID);
		KMIPResponse r = new KMIPResponse();
		ResponseMessage rm = r.getResponseMessage(conn);
		releaseConnection(conn);
		ObjectType.ObjectTypes objType = null;

		for(ResponseBatchItem rbi : rm.getResponseBatchItems()){
			if (new String(rbi.getBatchId().getBatchID()).equals(Long.toString(batchid))){
				for(Object item : rbi.getResponsePayload().getAllResponsePayload()){
					if (item instanceof Attribute) {
						Attribute attribute = (Attribute) item;
						KMIPAttributeNames.KMIPAttribute attr = attribute.getAttributeName().getAttributeName();
						if (attr == KMIPAttributeNames.KMIPAttribute.Name){
							ArrayList<TTLVEncoder> subAttrs = attribute.getAttributeValue().getAttributes();
							for(TTLVEncoder t : subAttrs){
								if (t instanceof NameValue) {
									// If several NameValue entries are present, the last one wins.
									// Name and type stay null when no matching item or attribute
									// was found.
									name = ((NameValue)t).getNameValue();
								}
							}	
						} 
						
						if (attr == KMIPAttributeNames.KMIPAttribute.ObjectType) {
							// KMIP object type enumerations start at 1 and the enum ordinals start
							// at 0. For example, an enumeration value of 1 maps to values()[0]. A
							// value outside the enum's range throws
							// ArrayIndexOutOfBoundsException.
							objType = ObjectType.ObjectTypes.values()[(int) attribute.getAttributeValue().getEnumerationVal() - 1];
						}
					}
				}
			}
		}

		return new NameAndType(name, objType);
	}

	private ResponsePayload getManagedObjectPayload(String name) throws NAEException, Exception{
		long batchID = 0;
		Connection conn = NAESessionBase.getConnection(this);
		batchID = conn.nextRequestID();
		batchID = KMIPRequest.writeGetKeyRequest(conn, name);
		logger.debug("Send Get Managed Object request to NAE Server {}", conn.getIPAddress());
		KMIPResponse r = new KMIPResponse();
		ResponseMessage rm = r.getResponseMessage(conn);
		releaseConnection(conn);
		
		for(ResponseBatchItem rbi : rm.getResponseBatchItems()){
			// Returns the payload only for the item matching the request's batch ID. A failed
			// status throws, and no matching item returns null.
			if (new String(rbi.getBatchId().getBatchID()).equals(Long.toString(batchID))){
				if (rbi.getResultStatus().getResultStatus() == KMIPResultStatuses.Statuses.Success){
					return rbi.getResponsePayload();
				} else {
					throw new NAEException(rbi.getResultStatus().toString());
				}
			}
		}
		return null;
	}

	/**
	 * Send a Get request to NAE Server, based on a given Key Name.
	 * Parse the response from the server and return the unique identifier
	 * from the response payload
	 * 
	 * @param name
	 * @return String uid
	 * @throws NAEException
	 * @throws Exception
	 */
	public String getUID(String name) throws NAEException, Exception{
		long batchID = 0;
		Connection conn = NAESessionBase.getConnection(this);
		batchID = conn.nextRequestID();
		batchID = KMIPRequest.writeGetKeyRequest(conn,name);
		logger.debug("Send Get Managed Object request to NAE Server {}", conn.getIPAddress());
		KMIPResponse r = new KMIPResponse();
		ResponseMessage rm = r.getResponseMessage(conn);
		releaseConnection(conn);
		
		for(ResponseBatchItem rbi : rm.getResponseBatchItems()){
			if (new String(rbi.getBatchId().getBatchID()).equals(Long.toString(batchID))){
				if (rbi.getResultStatus().getResultStatus() == KMIPResultStatuses.Statuses.Success){
					// Returns the first UniqueIdentifier in the payload. It returns null when the
					// successful item carries none or when no item matches.
					for(Object attr : rbi.getResponsePayload().getAllResponsePayload()){
						if (attr instanceof UniqueIdentifier) {
							return ((UniqueIdentifier) attr).getUniqueIdentifier();
						}				
					}
				} else {
					throw new NAEException(rbi.getResultStatus().toString());
				}
			}
		}
		return null;
	}
	
	/**
     * Returns the KMIP Attributes for the object identified by the given name
     * 
     * @param name
     * @return Set of KMIP attribute names for the given name
     * @throws NAEException
     * @throws Exception
     */
	public Set<String> listKMIPAttributes(String name) throws NAEException,Exception{
		HashSet<String> attrs = new HashSet<String>();
		
		Connection conn = null;
		try {
			// With a non-zero cluster synchronization delay, the connection is chosen by key name.
			if (Config.s_clusterSynchronizationDelay != 0L)
			{
				// With a cluster synchronization delay configured, use a connection chosen for this key
				conn = NAESessionBase.getConnectionForKey(this, name);
			}
			else {
				conn = NAESessionBase.getConnection(this);
			}

		} catch (Exception ex) {
			if (conn != null)
			{
				releaseConnectionQuietly(conn);
			}
			// A failure to obtain a connection returns null, not an empty set. Callers must tell
			// "no attributes" apart from "no connection".
			return null;
		}
		
		logger.debug("Send request to NAE Server {}", conn.getIPAddress());
		long requestID = conn.nextRequestID();
		long batchid = KMIPRequest.writeAttributeListRequest (conn, requestID, new KeyName(name));
		KMIPResponse r = new KMIPResponse();
		ResponseMessage rm = r.getResponseMessage(conn);
		releaseConnectionQuietly(conn);
		
		for(ResponseBatchItem rbi : rm.getResponseBatchItems()){
			if (new String(rbi.getBatchId().getBatchID()).equals(Long.toString(batchid))){
				// Only AttributeName entries contribute. The returned names are unique and
				// unordered.
				for(Object attr : rbi.getResponsePayload().getAllResponsePayload()){
					if (attr instanceof AttributeName) {
						AttributeName attributeName = (AttributeName) attr;
						attrs.add(attributeName.getAttributeName().getName());
					}				
				}
			}
		}
		return attrs;
	}

	private void releaseConnectionQuietly(Connection conn) {
		try {
			NAESessionBase.freeConnectionImpl(this, conn, false);
		} catch (IOException e) {
			throw new NAEException(e);
		}
	}
	
	/**
	 * This method is used to query supported operations, objects and server 
	 * information on the server.
	 * @param qList - list of query functions to execute.
	 * @return Map - Map of executed query functions along with their values.
	 * @throws NAEException
	 */
	public Map<KMIPQueryFunction.Query, ArrayList<String>> query(ArrayList<KMIPQueryFunction.Query> qList) throws NAEException {
		Map<KMIPQueryFunction.Query, ArrayList<String>> answer = new HashMap<KMIPQueryFunction.Query, ArrayList<String>>();
		long batchID = 0;
		Connection conn;
		
		try {
			conn = NAESessionBase.getConnection(this);
		} catch (XMLException x) {
			throw new NAEException("Exception getting KMIP connection to server", x);
		} catch (IOException x) {
			throw new NAEException("Exception getting KMIP connection to server", x);
		}

		batchID = conn.nextRequestID();
		batchID = KMIPRequest.writeQueryRequest(conn, batchID, qList);
		logger.debug("Send Query request to NAE Server {}", conn.getIPAddress());
		
		KMIPResponse r = new KMIPResponse();
		ResponseMessage rm = r.getResponseMessage(conn);
		
		releaseConnection(conn);
		
		for(ResponseBatchItem rbi : rm.getResponseBatchItems()){
			if (new String(rbi.getBatchId().getBatchID()).equals(Long.toString(batchID))){
				if (rbi.getResultStatus().getResultStatus() == KMIPResultStatuses.Statuses.Success){
					for(Object resp : rbi.getResponsePayload().getAllResponsePayload()){
						if (resp instanceof com.dalberex.internal.kmip.api.Operation) {
									
							// The list for a repeating answer type is created on its first entry
							// and appended to afterwards.
							if (!answer.containsKey(KMIPQueryFunction.Query.QueryOperations)) {
								answer.put(KMIPQueryFunction.Query.QueryOperations, new ArrayList<String>());
							}
							ArrayList<String> list = answer
									.get(KMIPQueryFunction.Query.QueryOperations);
							list.add(((com.dalberex.internal.kmip.api.Operation) resp).getOperationType().getPrintName());
							
						} else if (resp instanceof ObjectType) {
									
							if (!answer.containsKey(KMIPQueryFunction.Query.QueryObjects)) {
								answer.put(KMIPQueryFunction.Query.QueryObjects, new ArrayList<String>());								
							}
							ArrayList<String> list = answer
									.get(KMIPQueryFunction.Query.QueryObjects);
							list.add(((ObjectType) resp).getObjectType().getPrintName());

						} else if (resp instanceof VendorIdentification) {

							ArrayList<String> list = new ArrayList<String>();
							list.add(((VendorIdentification) resp).getVendorIdentification());
							// Vendor identification and server information replace any earlier
							// entry, so each holds only the last value received.
							answer.put(KMIPQueryFunction.Query.QueryVendorIdentification,list);

						} else if (resp instanceof ApplicationNamespace) {

							if (!answer.containsKey(KMIPQueryFunction.Query.QueryApplicationNamespaces)) {
								answer.put(KMIPQueryFunction.Query.QueryApplicationNamespaces, new ArrayList<String>());
							}
							ArrayList<String> list = answer
									.get(KMIPQueryFunction.Query.QueryApplicationNamespaces);
							list.add(((ApplicationNamespace) resp).toString());

						} else if (resp instanceof ServerInformation) {

							ArrayList<String> list = new ArrayList<String>();
							Map<Integer, String> entries = ((ServerInformation) resp).getServerInformation();
							// Server information values are added in the map's key iteration
							// order. The integer keys themselves are dropped.
							for (Integer i : entries.keySet()) {
								list.add(entries.get(i));
							}
							answer.put(KMIPQueryFunction.Query.QueryServerInformation, list);

						}
					}
				} else {
					// A non-success status for the query aborts the whole call. No partial answer
					// is returned.
					throw new NAEException(rbi.getResultStatus().toString());
				}
			}
		}
		return answer;
	}	
	
	/**
	 * This method deletes an object identified by the given unique identifier.
	 * 
	 * @param UID
	 * @throws NAEException
	 * @throws Exception
	 *
	 */
	public void delete(String UID) throws NAEException,Exception{		
		Connection conn = NAESessionBase.getConnection(this);
		long batchID = conn.nextRequestID();
		
		batchID = KMIPRequest.writeDelUIDRequest(conn, batchID, UID);
		KMIPResponse r = new KMIPResponse();
		ResponseMessage rm = r.getResponseMessage(conn);
		
		releaseConnection(conn);
		
		// Only the first response batch item decides success.
		if (rm.getResponseBatchItems().get(0).getResultStatus().getResultStatus() != KMIPResultStatuses.Statuses.Success){
			throw new NAEException("Error from delete UID KMIP request");
		}
	}
	
	public HashSet<String> deleteAll(List<String> UIDs) throws Exception {
		
		Connection conn = NAESessionBase.getConnection(this);

		KMIPResponse resp = new KMIPResponse();
		ResponseMessage rm;
		try {
			KMIPRequest.writeDelBatchUIDRequest(conn, UIDs);
			rm = resp.getResponseMessage(conn);
		} catch (Exception e) {
			freeConnectionImpl(this, conn, true);
			throw e;
		}
				
		// The connection is released once the response is read, before the results are checked.
		releaseConnection(conn);
		
		return (HashSet<String>) resp.checkAllDeleteResults(rm);
	}
	
	public HashSet<String> deleteAll(Set<String> UIDs) throws Exception {
		
		// The Set is copied into a list, so requests go out in the Set's iteration order.
		return deleteAll (new ArrayList<String>(UIDs));
	}
		
	public HashSet<String> modifyAllAttributes (Set<String> UIDs, KMIPAttributes kmipAttributes) throws Exception {
		
		return modifyAllAttributes (new ArrayList<String>(UIDs), kmipAttributes);
	}

	public HashSet<String> modifyAllAttributes (List<String> UIDs, KMIPAttributes kmipAttributes) throws Exception {		
		
		Connection conn = NAESessionBase.getConnection(this);
		
		KMIPResponse resp = new KMIPResponse();
		ResponseMessage rm;
		try {
			KMIPRequest.writeModifyBatchUIDRequest (conn, UIDs, kmipAttributes);
			rm = resp.getResponseMessage(conn);
		} catch (Exception e) {
			freeConnectionImpl(this, conn, true);
			throw e;
		}

		releaseConnection(conn);
		
		return (HashSet<String>) resp.checkAllDeleteResults(rm);
	}
	
	public HashSet<String> addAllAttributes (Set<String> UIDs, KMIPAttributes kmipAttributes) throws Exception {
		
		return addAllAttributes (new ArrayList<String>(UIDs), kmipAttributes);
	}
	
	public HashSet<String> addAllAttributes (List<String> UIDs, KMIPAttributes kmipAttributes) throws Exception {
		
		Connection conn = NAESessionBase.getConnection(this);
		
		KMIPResponse resp = new KMIPResponse();
		ResponseMessage rm;
		try {
			KMIPRequest.writeAddBatchUIDRequest (conn, UIDs, kmipAttributes);
			rm = resp.getResponseMessage(conn);
		} catch (Exception e) {
			freeConnectionImpl(this, conn, true);
			throw e;
		}

		releaseConnection(conn);
		
		return (HashSet<String>) resp.checkAllDeleteResults(rm);
	}
	
	public HashSet<String> deleteAllAttributes (List<String> UIDs, KMIPAttributes kmipAttributes) throws Exception {
		
		Connection conn = NAESessionBase.getConnection(this);
		
		KMIPResponse resp = new KMIPResponse();
		ResponseMessage rm;
		try {
			KMIPRequest.writeDeleteBatchUIDRequest (conn, UIDs, kmipAttributes);
			rm = resp.getResponseMessage(conn);
		} catch (Exception e) {
			freeConnectionImpl(this, conn, true);
			throw e;
		}

		releaseConnection(conn);
		
		return (HashSet<String>) resp.checkAllDeleteResults(rm);
	}
	
	/**
	 * Class NameAndType.
	 */
	class NameAndType {

		/** The name. */
		private final String name;
		
		/** The object type. */
		private final ObjectType.ObjectTypes objectType;
		
		/**
		 * Constructor NameAndType.
		 *
		 * @param name the name
		 * @param objectType the object type
		 */
		public NameAndType(String name, ObjectType.ObjectTypes objectType) {
			this.name = name;
			this.objectType = objectType;
		}
	
		/**
		 * Gets the name.
		 *
		 * @return the name
		 */
		public String getName() {
			return name;
		}
		
		/**
		 * Gets the object type.
		 *
		 * @return the object type
		 */
		public ObjectType.ObjectTypes getObjectType() {
			return objectType;
		}
	}

	/**
	 * This method is used to register KMIPTemplate on NAE Server. 
	 * @param name - Name of Template
	 * @param template - KMIPTemplate object
	 * @throws Exception
	 */
	public void registerTemplate(String name, KMIPTemplate template) throws Exception{
		Connection conn = NAESessionBase.getConnection(this);
		KMIPRequest.writeRegisterTemplateRequest(conn, name, template);
		KMIPResponse r = new KMIPResponse();
		ResponseMessage rm = r.getResponseMessage(conn);
		releaseConnection(conn);

		// Only the first batch item is checked. Its result message is included in the error text.
		if (rm.getResponseBatchItems().get(0).getResultStatus().getResultStatus() != KMIPResultStatuses.Statuses.Success){
			throw new NAEException("Error from KMIP register template request: " + rm.getResponseBatchItems().get(0).getResultMessage());
		}		
	}
	
	/**
	 * This method destroys a previously registered KMIP Template.
	 * @param name of KMIPTemplate
	 * @throws Exception
	 */
	public void destroyTemplate(String name) throws Exception{
		Connection conn = NAESessionBase.getConnection(this);
		KMIPRequest.writeDelRequest(conn, conn.nextRequestID(), name);
		KMIPResponse r = new KMIPResponse();
		ResponseMessage rm = r.getResponseMessage(conn);
		releaseConnection(conn);

		if (rm.getResponseBatchItems().get(0).getResultStatus().getResultStatus() != KMIPResultStatuses.Statuses.Success){
			throw new NAEException("Error from KMIP destroy template request");
		}
	}
	
    /**
     * Instructs the NAE server to obtain a certificate for a public key.
     * @param keyName name of public key for which certificate is required
     * @param certificateName name to assign to the resulting certificate object on the server
     * @param type enumeration identifying the type of request being passed in for processing by the server
     * @param request request data of the specified type
     * @param certificateAttributes attributes desired for the new certificate object being created on the server, or null
     * @return returns a UID for the new certificate object.
     * @throws Exception
     */
	public String certify(String keyName, String certificateName, KMIPCertificateRequestTypes.CertificateRequestType type,
			byte[] request, KMIPAttributes certificateAttributes) throws Exception{
		String uid = null;
		Connection conn = NAESessionBase.getConnection(this);
		KMIPRequest.writeCertifyRequest(conn, keyName, certificateName, type, request, certificateAttributes);
		
		KMIPResponse r = new KMIPResponse();
		
		ResponseMessage rm = r.getResponseMessage(conn);
		
		releaseConnection(conn);
		
		// The certificate UID is taken from the second response batch item. Only that item's
		// status is checked.
		ResponseBatchItem rbi = rm.getResponseBatchItems().get(1);
		if (rbi != null && rbi.getResultStatus().getResultStatus() == KMIPResultStatuses.Statuses.Success){
			for(Object o : rbi.getResponsePayload().getAllResponsePayload()){
				if (o instanceof UniqueIdentifier) {
					uid = ((UniqueIdentifier) o).getUniqueIdentifier();
					break;
				}
			}
		} else {
			throw new NAEException(rbi.getResultMessage().getResultMessage());
		}		
		
		// A successful response without a UniqueIdentifier returns null.
		return uid;
	}
	
    /**
     * Instructs the NAE server to obtain a certificate for a public key.
     * @param keyName name of public key for which certificate is required
     * @param certificateName name to assign to the resulting certificate object on the server
     * @param type enumeration identifying the type of request being passed in for processing by the server
     * @param request request data of the specified type
     * @return returns a UID for the new certificate object.
     * @throws Exception
     */
	public String certify(String keyName, String certificateName, 
			KMIPCertificateRequestTypes.CertificateRequestType type, byte[] request) throws Exception{
		// Same as the full form, with no certificate attributes.
		return certify(keyName, certificateName, type, request, null);
	}
}
