/*
 * Represents a named key held on a remote key server and runs its lifecycle and metadata
 * operations over either an XML request protocol or a KMIP session, chosen by the runtime type of
 * the session. Metadata such as size, flags, algorithms and per-version info is loaded lazily by
 * refreshInfo or refreshKMIPInfo and guarded by infoLoaded and valid; most getters refresh on
 * first use and throw once valid is false. Server calls share one pattern: get a connection
 * (chosen by key name when a cluster synchronization delay is set), take a request id, write the
 * request, process the response matching that id, then release the connection and record the
 * key-to-device mapping. Export tries the session cache first, then the server, then a disk copy,
 * and caches secret-key results. When the server cannot be reached, getLocalInfo fills in
 * algorithm and info from a locally held key instead of failing.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.kmip.api.Attribute;
import com.dalberex.internal.kmip.api.AttributeName;
import com.dalberex.internal.kmip.api.AttributeValue;
import com.dalberex.internal.kmip.api.ObjectType;
import com.dalberex.internal.kmip.api.ResponseBatchItem;
import com.dalberex.internal.kmip.api.ResponseMessage;
import com.dalberex.internal.kmip.api.UniqueIdentifier;
import com.dalberex.internal.session.AbstractLoadBalancer;
import com.dalberex.internal.session.Connection;
import com.dalberex.internal.session.Session;
import com.dalberex.internal.xml.NonFatalErrorFromServerException;
import com.dalberex.internal.xml.XMLException;

import java.io.IOException;
import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.security.Key;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Abstract base of the private, public and secret key classes; getObjectType, export and
 * cloneKMIPKey branch on which of those subclasses this instance is.
 */
@SuppressWarnings("rawtypes")
public abstract class NAEKey implements Serializable, Key {

	/**
	 * Base name without any '#version' suffix. Being transient, it is lost on serialization along
	 * with the session, infoLoaded and the KMIP identifier, so those must be set again before
	 * server calls.
	 */
	transient KeyName keyName = null;
	int keySize;
	boolean symmetric;
	transient NAESessionInterface session = null;
	boolean versioned = false;
	boolean exportable;
	boolean deletable;
	/**
	 * Set true only after refreshInfo completes or finds the key invalid; cleared by
	 * generateVersion, modifyVersion and resetInfo so the next getter reloads from the server.
	 */
	transient boolean infoLoaded = false;
	String[] algorithms;
	/**
	 * Cleared by delete, setValid or the error marker checked in refreshInfo; once false,
	 * refreshInfo returns at once and most getters throw "The key is not valid".
	 */
	boolean valid = true;
	boolean canEncrypt = false;
	boolean canDecrypt = false;
	boolean canSign = false;
	boolean canVerify = false;
	boolean canWrap = false;
	boolean canUnwrap = false;
	boolean canDerive = false;
	boolean canAgree = false;
	boolean policyOwner = false;
	
	CustomAttributes customAttributes;

	/**
	 * -1 means not yet known, 0 means non-versioned, a positive value is one specific version.
	 * Example: "abc#3" gives 3, while "abc#all" leaves -1 and sets _encryptAll.
	 */
	int keyVersion = -1; // version as set by user, e.g. keyName#3
	int currentKeyVersion = -1; // version used to perform an operation
	int requestedKeyVersion = -1; // version requested by user
	String defaultIV = null;
	/**
	 * When true, refreshInfo asks for info on every version and computes maKey; getKeyInfoData
	 * sets it for the duration of a refresh.
	 */
	boolean allVersions = false;
	/**
	 * Set by the "#all" name suffix; refreshInfo treats it like allVersions, and isVersioned
	 * reports true whenever it is set.
	 */
	protected boolean _encryptAll = false;
	
	Map<Integer, KeyInfoData> keyInfoByVersion = new HashMap<Integer, KeyInfoData>();// not used
	/**
	 * Per-version info from the last refresh; getFingerprint and getDefaultIV read its last
	 * element, so both expect at least one entry.
	 */
	KeyInfoData[] keyInfoData;
	
	/**
	 * Version counts copied from the last key-info response; equals compares all four.
	 */
	int allKeyVersions = 0;
	int activeKeyVersions = 0;
	int restrictedKeyVersions = 0;
	int retiredKeyVersions = 0;
	/**
	 * Usage counters filled only by refreshKeyUsageInfo; they stay 0 until that succeeds.
	 */
	int numExport = 0;

	int numEncrypt = 0;

	int numDecrypt = 0;

	/**
	 * exportKeyData stores fetched secret-key data in the session cache only while this is true.
	 */
	transient boolean cacheable = true;
	/**
	 * Set when a server call cannot connect or fails; isVersioned and getKeyVersion skip their
	 * lazy refresh while it is set, and getLocalInfo clears it.
	 */
	transient boolean connectionFailed = false;
	/**
	 * KMIP unique identifier filled by registerKey, getUID, revoke, activate or
	 * getUniqueIdentifier; getUID reuses it instead of asking the server again.
	 */
	transient UniqueIdentifier uniqueIdentifier = null;
	String format;
	
	/**
	 * The policies assigned to this key.
	 */
	private List<NAEExtension> policies = null;
	
	/**
	 * Raw key material; setKeyData and getKeyData copy into and out of new arrays, so callers
	 * never hold this array.
	 */
	protected byte[] keyData;
	
	/**
	 * Highest positive version in Active state, computed by refreshInfo only when all-version info
	 * is loaded; it stays -1 until then, and fetchKeyDataFromCache uses it to pick the cached
	 * version.
	 */
	public int maKey = -1; // master active key version

	public int currentOperation;
	
	
	/**
	 * Copies loaded metadata from this key into the target. Arrays, the policy list and custom
	 * attributes are assigned by reference, not cloned, so both keys share them. getLocalInfo uses
	 * this to fill a key from a persistent-cache entry.
	 */
	public void copyKeyInfo(NAEKey key) {
		logger.debug("NAEKey : copyKeyInfo");
		
		
		key.policies = policies;
		key.keySize = keySize;
		key.versioned = versioned;
		key.deletable = deletable;
		key.exportable = exportable;
		key.canEncrypt = canEncrypt;
		key.canDecrypt = canDecrypt;
		key.canWrap = canWrap;
		key.canUnwrap = canUnwrap;
		key.canSign = canSign;
		key.canVerify = canVerify;
		key.canDerive = canDerive;
		key.canAgree = canAgree;
		key.algorithms = algorithms;
		key.keyInfoData = keyInfoData;
		key.allKeyVersions = allKeyVersions;
		key.activeKeyVersions = activeKeyVersions;
		key.restrictedKeyVersions = restrictedKeyVersions;
		key.retiredKeyVersions = retiredKeyVersions;

		key.policyOwner = policyOwner;
		key.customAttributes = customAttributes;
		key.keyInfoData = keyInfoData;

		// A versioned source passes its default IV; a non-versioned source pins the target's
		// versions to 0, the value isVersioned reads as non-versioned.
		if (versioned)
			key.defaultIV = defaultIV;
		else {
			key.keyVersion = 0;
			key.currentKeyVersion = 0;
		}
		
		// Copied last so the target treats the copied fields as loaded and skips its own refresh.
		key.infoLoaded = infoLoaded;
	}

	private static final transient Logger logger = LogManager
			.getLogger(NAEKey.class);

	/**
	 * Both equal and equals take an NAEKey, so they overload Object.equals rather than override
	 * it; hash-based collections call Object.equals, not these methods.
	 */
	public boolean equal(NAEKey k) {
		return equals(k);
	}

	/**
	 * Keys match only when both have names, KeyName.matches accepts them, and size, flags,
	 * selected version, the "#all" flag, custom attributes and the four version counts agree.
	 * Algorithms and per-version info are not compared.
	 */
	public boolean equals(NAEKey k) {
		if (keyName == null || k.keyName == null)
			return false;

		if (!keyName.matches(k.keyName))
			return false;
		if (keySize != k.keySize)
			return false;
		if (exportable != k.exportable)
			return false;
		if (deletable != k.deletable)
			return false;
		if (versioned != k.versioned)
			return false;
		// Comparing the selected version means "abc#2" and "abc#3" compare unequal even though
		// they name the same server key.
		if (keyVersion != k.keyVersion || _encryptAll != k._encryptAll)
			return false;

		if (customAttributes != null) {
			if (k.customAttributes == null)
				return false;
			if (!customAttributes.equals(k.customAttributes))
				return false;
		} else if (k.customAttributes != null) {
			return false;
		}
		if (allKeyVersions != k.allKeyVersions)
			return false;
		if (activeKeyVersions != k.activeKeyVersions)
			return false;
		if (restrictedKeyVersions != k.restrictedKeyVersions)
			return false;
		if (retiredKeyVersions != k.retiredKeyVersions)
			return false;

		return true;
	}

	/**
	 * True unless the caller named a specific version; export and fetchKeyDataFromCache use it to
	 * decide whether the key follows the active version.
	 */
	private boolean genericRequest = true;

/**
 * Non public constructor.
 * @param name String name of key
 * @param session NAESessionInterface session object
 */
    NAEKey(String name, NAESessionInterface session) {
		// The session is validated first when one is given. For non-KMIP sessions the name is
		// parsed: "abc" keeps version -1, "abc#3" selects version 3 and marks the request
		// specific, and "abc#all" sets _encryptAll. KMIP sessions take the name as given.
		if (session != null)
			session.validate();
		if (!(session instanceof KMIPSession)) {
			if (name == null) {
				logger.error("Null key name");
				throw new IllegalArgumentException("Null key name");
			}
			if (name.length() == 0) {
				logger.error("Empty key name");
				throw new IllegalArgumentException("Empty key name");
			}
			// A trailing '#' is rejected here because split drops the empty trailing part, so
			// "abc#" would yield one part and nameParts[1] below would be out of range.
			if (name.endsWith("#"))				
				throw new IllegalArgumentException("Key Name is invalid: cannot contain '#' character.");
			
			orgName = name;
			// a name like abc#3 forces version 3; abc#all selects all versions
			if (!name.contains("#")) {
				keyName = new KeyName(name);
			}else {
				// "abc#3" splits into two parts; "a#b#c" yields three and is rejected.
				String[] nameParts = name.split("#");
				if (nameParts.length > 2)
					throw new IllegalArgumentException("Key Name is invalid: contain more than one '#' character.");
				
				String baseName = nameParts[0];
				// The 128-character limit is checked only for names given with a '#' suffix; plain
				// names are not length-checked here.
				if (baseName.length() > 128){
					logger.error("Key Name: {} has more than 128 characters", new Object[] { baseName });
					throw new IllegalArgumentException("Key Name: "+baseName+" has more than 128 characters");
				}
				
				String version = nameParts[1].trim();
				// "all" keeps keyVersion at -1, so refreshInfo later resolves it to the active
				// version.
				if (version.equals( "all" ))
					_encryptAll = true;
				else {
					try {
						// Integer.parseInt accepts a sign, so "abc#0" parses to 0, which
						// isVersioned later reads as non-versioned even though versioned is set
						// just below.
						keyVersion = Integer.parseInt( version );
					}
					catch (NumberFormatException nfe) {
						throw new IllegalArgumentException("Key Name is invalid: unparseable version: '"+version+"'");
					}
					versioned = true;
					// user has specified a version
					setGenericRequest(false);
				}
				// Current and requested versions both start at the parsed value, or at -1 for
				// "#all".
				currentKeyVersion = keyVersion;
				requestedKeyVersion = keyVersion;
				keyName = new KeyName( baseName );
			}
		}
		else // kmip
		{
			// With a null name under a KMIP session, keyName stays null.
			if (name != null)
				keyName = new KeyName(name);
		}

		// Stored after validation; it may be null, and getNAESession and getLocalInfo then replace
		// it with the provider's default session.
		this.session = session;
	}

	
	/**
	 * Returns the algorithm for this key, as retrieved from the key server.
	 * 
	 * @return String
	 */
	@Override
	public String getAlgorithm() {

		// Refresh happens only while algorithms is null, so a value already set by getLocalInfo or
		// copyKeyInfo is used without a server call.
		if (algorithms == null) {
			if (!infoLoaded)
				refreshInfo();
			if (!valid) {
				logger.error("The key is not valid");
				throw new NAEException("The key is not valid");
			}
		}

		// The first algorithm entry is reported with everything from '/' removed, e.g.
		// "AES/CBC/PKCS5Padding" becomes "AES".
		String keyAlg = algorithms[0];
		int index = keyAlg.indexOf('/'); // strip mode and padding
		if (index != -1)
			keyAlg = keyAlg.substring(0, index);

		return keyAlg;
	}

	/**
	 * Reads the fingerprint of the last keyInfoData entry; with three entries the index is 2.
	 */
	public String getFingerprint() {
		if (!infoLoaded)
			refreshInfo();
		if (!valid) {
			logger.error("The key is not valid");
			throw new NAEException("The key is not valid");
		}

		int index = keyInfoData.length;
		index--;
		return keyInfoData[index].getFingerprint();
	}

	
	/**
	 * Returns the Default IV for this key.
	 * 
	 * @return String
	 */
	public String getDefaultIV() {
		// KMIP keys report no default IV.
		if (session instanceof KMIPSession)
			return null;
		
		// Computed once and kept in defaultIV; refreshInfo also sets it for versioned keys, from
		// the entry matching keyVersion or from the active entry.
		if (defaultIV == null) {
			if (!infoLoaded)
				refreshInfo();
			if (!valid) {
				logger.error("The key is not valid");
				throw new NAEException("The key is not valid");
			}
			int index = keyInfoData.length;
			index--;
			defaultIV = keyInfoData[index].getDefaultIV();
		}

		return defaultIV;
	}


	/**
	 * Returns the custom attributes associated with this key.
	 * 
	 * @return CustomAttributes
	 */
	public CustomAttributes getCustomAttributes() {

		// Unlike the other getters this always calls refreshInfo, so for valid non-KMIP keys the
		// custom attributes are read from the server on every call.
		refreshInfo();
		if (!valid) {
			throw new NAEException("The key is not valid");
		}

		if (customAttributes == null)
			return null;
		return customAttributes;
	}

	/**
	 * Modifies the custom attributes associated with this key.
	 * 
	 * @param deleteAll Boolean flag to delete all existing attributes.
	 * @param attrsToDelete Attributes to delete.
	 * @param attrsToAdd Custom Attributes to add.
	 */
	public void modifyCustomAttributes(boolean deleteAll, String[] attrsToDelete,
			CustomAttributes attrsToAdd) {
		// Sends a key-modify request, retrying on read timeouts and I/O errors with a new
		// connection each time; write failures and other errors end the call without retry.
		Connection conn = null;
		// The count is the number of IPs in the current load balancer; with the loop test
		// "numberOfRetry-- >= 0", 2 IPs allow 3 attempts.
		int numberOfRetry = getRetryCount();
		logger.info("modifyCustomAttributes: number of retry: "+numberOfRetry);
		boolean isSuccessful = false;
		String message = null;
	
		// retry across the IPs configured for load balancing
		while (numberOfRetry-- >= 0) {
			try {
				// A nonzero cluster synchronization delay selects the connection by key name
				// through getConnectionForKey; stickyKey records the serving device under the same
				// setting after success.
				if(Config.s_clusterSynchronizationDelay != 0){
					conn = NAESessionBase.getConnectionForKey(session,keyName.toString());
				}else{
					conn = NAESessionBase.getConnection(session);
				}
			} catch (Exception e) {
				logger.error("Cannot get connection. {}", e);
				throw new NAEException(e);
			}
	
			logger.debug("Send request to NAE Server {}",
					new Object[] { conn.getIPAddress() });
			long requestID = conn.nextRequestID();
			// With deleteAll set, the list of names to delete is dropped before writing.
			if (deleteAll)
				attrsToDelete = null;
			try {
				XMLRequest.writeKeyModifyRequest( conn, requestID, keyName, deleteAll, attrsToDelete, attrsToAdd, conn.getVersionString(), conn.getVersionPerRequest());
			}catch (IOException e) {
				logger.error("Could not write key modify request. {}", e);
				conn.close();
				try {
					NAESessionBase.freeConnectionImpl(session, conn, true);
				} catch (IOException e1) {
				}
				NAEException.throwChainedException(
						"Could not write key modify request", e);
			}
			
			try {
				KeyModifyResponseProcessor processor = new KeyModifyResponseProcessor();
				// Reads the response whose id equals requestID, passed as its decimal string.
				processor.processResponse(conn, Long.toString(requestID));
				logger.info(
						"[{}] [-] [{}] [{}] [op={}] [{}] {}",
						new Object[] {
								conn.getLogString(),
								session != null ? session.getUser() : "",
								new Long(requestID), "KeyModify",
								keyName.toString()
										+ (keyVersion != 0 ? "#"
												+ String.valueOf(keyVersion) : ""),
								"Success" });
			}
			catch (SocketTimeoutException e) {
				message = e.getMessage();
				logger.error("exception in modifyCustomAttributes", e);
				conn.close();
				try {
					NAESessionBase.freeConnectionImpl(session, conn, true);
				} catch (IOException e1) {
					logger.error(e1.getMessage());
				}
				// A timeout closes and frees this connection, keeps its message for the final
				// error, and starts the next attempt.
				continue;
			}
			catch (IOException e) {
				message = e.getMessage();
				logger.error("exception in modifyCustomAttributes", e);
				conn.close();
				try {
					NAESessionBase.freeConnectionImpl(session, conn, true);
				} catch (IOException e1) {
					logger.error(e1.getMessage());
				}
				continue;
			}
			catch (Exception e) {
				logger.error("Read error. {}", e);
				conn.close();
				try {
					NAESessionBase.freeConnectionImpl(session, conn, true);
				} catch (IOException e1) {
				}
				// Any other error is handed to throwChainedException without a retry.
				NAEException.throwChainedException(e);
			}
			// set success flag here
			isSuccessful = true;
			break;
		}

		// After every attempt has failed, the last saved message becomes the NAEException text.
		if (!isSuccessful) {
			logger.error(message);
			throw new NAEException(message);
		}
		// On success the key name is mapped to the device that served it, then the connection is
		// released.
		stickyKey(conn, session, keyName.getName());
		freeKMIPConnection(conn);
		try {
			NAESessionBase.freeConnectionImpl(session, conn, true);
		} catch (IOException e) {
		}

	}

	/**
	 * Returns the all algorithm(s), as an array of Strings, associated with
	 * this key.
	 * 
	 * @return String[]
	 */
	public String[] getAllAlgorithms() {
		// Returns the stored array itself, so changes by the caller are seen by this key.
		if (!infoLoaded)
			refreshInfo();
		if (!valid) {
			logger.error("The key is not valid");
			throw new NAEException("The key is not valid");
		}

		return algorithms;
	}

	/**
	 * Generates a new version for this key.
	 * 
	 * @return int the new key version number.
	 */
	public int generateVersion() {
		// Only versioned keys qualify; isVersioned may itself call refreshInfo when the version is
		// still unknown.
		if (!isVersioned())
			throw new NAEException("Cannot generate a new version for non-versioned key.");
		Connection conn;
		try {
			if(Config.s_clusterSynchronizationDelay != 0){
				conn = NAESessionBase.getConnectionForKey(session,keyName.toString());
			}else{
				conn = NAESessionBase.getConnection(session);
			}
		} catch (Exception e) {
			throw new NAEException(e);
		}

		logger.debug("Send request to NAE Server {}",
				new Object[] { conn.getIPAddress() });
		long requestID = conn.nextRequestID();
		try {
			XMLRequest.writeKeyVersionGenRequest( conn, requestID, keyName, conn.getVersionString(), conn.getVersionPerRequest());
		}catch (IOException e) {
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(session, conn, true);
			} catch (IOException e1) {
			}
			throw new NAEException("Could not write key version gen request", e);
		}
		
		try {
			KeyVersionGenResponseProcessor processor = new KeyVersionGenResponseProcessor();
			processor.processResponse(conn, Long.toString(requestID));
			// The server's new version becomes both the selected and the current version, so later
			// operations on this object use it.
			keyVersion = processor.getKeyVersion();
			currentKeyVersion = keyVersion; 

			logger.info("[{}] [-] [{}] [{}] [op={}] [{}] {}",
					new Object[] { conn.getLogString(),
							session != null ? session.getUser() : "",
							new Long(requestID), "KeyVersionGen",
							keyName.toString() + "#" + keyVersion, "Success" });
		}
		catch (Exception e) {
			conn.close();
			freeKMIPConnection(conn);
			throw new NAEException("Could not process key version gen response",
					e);
		}

		stickyKey(conn, session, keyName.getName());
		freeKMIPConnection(conn);
		try {
			NAESessionBase.freeConnectionImpl(session, conn, true);
		} catch (IOException e) {
		}
		logger.debug("generateVersion() Set got info to false");
		// Cleared so the next getter reloads counts and per-version info that now include the new
		// version.
		infoLoaded = false;

		return keyVersion;
	}

	/**
	 * Imports raw key material over the XML protocol; specs marked versioned are refused. For a
	 * KMIP session no request is written here; the device mapping is recorded and the connection
	 * released.
	 */
	public static void importKey(byte[] rawKey, String algorithm, NAEParameterSpec keySpec) {
		if (keySpec.versioned)
			throw new NAEException("Cannot import versioned key.");

		byte[] keyData = null;

		// RSA material is sent as given; other algorithms go through a byteArray2Hex then
		// toByteArray round trip first.
		if (algorithm.equals("RSA")) // RSA keys are passed unchanged
			keyData = rawKey;
				else
			keyData = DalberexProvider.toByteArray(DalberexProvider.byteArray2Hex(rawKey));

		Connection conn;
		try {
			conn = NAESessionBase.getConnection(keySpec.session);
		} catch (Exception e) {
			logger.error("Cannot get connection. {}", e);
			throw new NAEException(e);
		}

		logger.debug("Send request to NAE Server {}",
				new Object[] { conn.getIPAddress() });
		long requestID = conn.nextRequestID();

		if (!(keySpec.session instanceof KMIPSession)) {
		
			try {
				KeyPermissions perm = null;
				// Permissions are wrapped only when the spec has them; otherwise null is passed to
				// the writer.
				if (keySpec.permissions != null)
					perm = new KeyPermissions(keySpec.permissions);
				XMLRequest.writeKeyImportRequest( conn, requestID, keySpec.keyName, keySpec.keyLength, new AlgorithmElement(algorithm), keyData,
						null,
						perm, keySpec.exportable, keySpec.deletable, keySpec.attributes,
						conn.getVersionString(), conn.getVersionPerRequest());
			}catch (IOException e) {
				logger.error("Could not write key import request. {}", e);
				conn.close();
				try {
					NAESessionBase.freeConnectionImpl(keySpec.session, conn, true);
				} catch (IOException e1) {
				}
				NAEException.throwChainedException(
						"Could not write key XML import request", e);
			}
			
			try {
				KeyImportResponseProcessor processor = new KeyImportResponseProcessor();
				processor.processResponse(conn, Long.toString(requestID));
			
				logger.info("[{}] [-] [{}] [{}] [op={}] [{}] {}",
						new Object[] {
								conn.getLogString(),
								keySpec.session != null ? keySpec.session.getUser() : "",
								new Long(requestID), "KeyImport", keySpec.keyName, "Success" });
			} catch (Exception e) {
				logger.error("Read error. {}", e);
				conn.close();
				try {
					NAESessionBase.freeConnectionImpl(keySpec.session, conn, true);
				} catch (IOException e1) {
				}
				NAEException.throwChainedException(e);
			}
		}
		// Reached only after a successful import or a KMIP session; records the device mapping for
		// the new key name.
		stickyKey(conn,keySpec.session,keySpec.keyName.getName());
		try {
			NAESessionBase.freeConnectionImpl(keySpec.session, conn, true);
		} catch (IOException e) {
		}
	}
	
	
	/**
	 * Registers a new key by sending a KMIP Register Request using a template. KMIP session only.
	 * @param rawKey - byte array of the key to be registered
	 * @param keyName - name of the key
	 * @param formatType - the KeyFormatType
	 * @param template - the template
	 * @return Unique identifier for the registered key or null if the operation failed
	 * @throws NAEException 
	 */
	public String registerKey(byte[] rawKey, String keyName, KMIPKeyFormatTypes.KeyFormatType formatType, KMIPTemplate template) throws NAEException 
	{

		// Registers raw material on a KMIP server from a named template and returns the identifier
		// found in the response item whose batch id equals the request id; the identifier is also
		// kept in uniqueIdentifier.
		if (template == null)
			throw new IllegalArgumentException("KMIPTemplate is null");
		
		if (!(template.session instanceof KMIPSession))
			throw new NAEException("registerKey applies only to KMIP sessions");
		
		Connection conn = null;
		try {
			conn = NAESessionBase.getConnection(template.session);
		} catch (Exception e) {
			if (conn != null)
				freeKMIPConnection(conn);
			logger.error("Cannot get connection. {}", e);
			throw new NAEException(e);
		}

		try {
			logger.debug("Sending request via KMIP {}",new Object[] { conn.getIPAddress() });
			long requestID = conn.nextRequestID();
			KMIPRequest.writeKeyTemplateRegisterRequest(conn, requestID, 
					keyName,
					template.templateName, 
					getObjectType(),
					formatType,
					rawKey);
			
			KMIPResponse r = new KMIPResponse();
			ResponseMessage rm = r.getResponseMessage(conn);
			for (ResponseBatchItem rbi : rm.getResponseBatchItems()) {
				// Batch ids arrive as bytes and are compared as text with the decimal request id,
				// so request 42 matches an id whose bytes read "42".
				String itemBatchId = new String(rbi.getBatchId().getBatchID());
				if (itemBatchId.equals(Long.toString(requestID))) {
					// A matching item with no payload is a failure, and its result message becomes
					// the exception text.
					if (rbi.getResponsePayload() == null)
						throw new NAEException(rbi.getResultMessage().getResultMessage());
					for (Object attr : rbi.getResponsePayload().getAllResponsePayload()) {
						if (attr instanceof UniqueIdentifier) {
							uniqueIdentifier = (UniqueIdentifier)attr;
							return uniqueIdentifier.getUniqueIdentifier();
						}
					}
				}
			}
		} catch (IOException e) {
			logger.error("Could not write key register request. {}", e);
			NAEException.throwChainedException(
					"Could not write key register request", e);
		} finally {
			// The finally block closes and releases the connection on every path, including the
			// early return of the identifier.
			conn.close();
			freeKMIPConnection(conn);
		}
		
		// Reached only when no matching item carried a UniqueIdentifier; the method then records
		// the mapping and returns null.
		stickyKey(conn,session,keyName);
		
		try {
			NAESessionBase.freeConnectionImpl(session, conn, true);
		} catch (IOException e) {
		}

		return null;
	}

	/**
	 * Registers a new key by sending a KMIP Register Request. KMIP session only.
	 * @param rawKey - byte array of the key to be registered
	 * @param algorithm - string name of the algorithm
	 * @param type - the KeyFormatType
	 * @param keySpec - the key size, permissions, attributes
	 * and session.  The session is used to access the remote key server
	 * @return Unique identifier for the registered key or null if the operation failed
	 * @throws NAEException 
	 */
	public String registerKey(byte[] rawKey, String algorithm, KMIPKeyFormatTypes.KeyFormatType type, NAEParameterSpec keySpec ) throws NAEException 
	{
		// Registers material with explicit algorithm, format, length, permissions and KMIP
		// attributes from the spec; the spec's key name must equal this key's name.
		if (keySpec == null)
			throw new IllegalArgumentException("NAEParameterSpec is null");
		
		if (!(keySpec.session instanceof KMIPSession))
			throw new NAEException("registerKey applies only to KMIP sessions");
		
		// Example: a key object built as "k1" rejects a spec named "k2" with
		// IllegalArgumentException.
		if (!keySpec.keyName.getName().equals(keyName.toString()))
			throw new IllegalArgumentException("NAEParameterSpec key name does not match key name parameter");
		
		Connection conn;
		
		try {
			conn = NAESessionBase.getConnection(keySpec.session);
		} catch (Exception e) {
			logger.error("Cannot get connection. {}", e);
			throw new NAEException(e);
		}

		try {
			logger.debug("Sending request via KMIP {}",new Object[] { conn.getIPAddress() });
			long requestID = conn.nextRequestID();
			KMIPRequest.writeKeyRegisterRequest(conn, requestID, keySpec.keyName, getObjectType(), keySpec.keyLength, keySpec.permissions, keySpec.kmipAttributes, algorithm, type, rawKey);
			
			KMIPResponse r = new KMIPResponse();
			ResponseMessage rm = r.getResponseMessage(conn);
			// The connection is released as soon as the whole response has been read, before the
			// batch items are scanned.
			freeKMIPConnection(conn);
			for (ResponseBatchItem rbi : rm.getResponseBatchItems()) {
				String itemBatchId = new String(rbi.getBatchId().getBatchID());
				if (itemBatchId.equals(Long.toString(requestID))) {
					if (rbi.getResponsePayload() == null)
						throw new NAEException(rbi.getResultMessage().getResultMessage());
					for (Object attr : rbi.getResponsePayload().getAllResponsePayload()) {
						if (attr instanceof UniqueIdentifier) {
							uniqueIdentifier = (UniqueIdentifier)attr;
							return uniqueIdentifier.getUniqueIdentifier();
						}
					}
				}
			}
		} catch (IOException e) {
			logger.error("Could not write key register request. {}", e);
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(keySpec.session, conn, true);
			} catch (IOException e1) {
			}
			NAEException.throwChainedException("Could not write key register request", e);
		}
		return null;
	}

	/*
	 * Helper method to convert java class names to KMIP Object Types
	 */
	private ObjectType.ObjectTypes getObjectType() {
		// Maps the subclass to its KMIP object type, checked in this order; any other subclass is
		// sent as SecretData.
		if (this instanceof NAEPrivateKey)
			return ObjectType.ObjectTypes.PrivateKey;
		
		if (this instanceof NAEPublicKey)
			return ObjectType.ObjectTypes.PublicKey;
		
		if (this instanceof NAESecretKey)
			return ObjectType.ObjectTypes.SymmetricKey;
		
		return ObjectType.ObjectTypes.SecretData;
	}

	/**
	 * Exports this key from the key server.
		 */
		public byte[] export() {
			// Returns the current version's key bytes. KMIP sessions go straight to a get request;
			// otherwise export policy is enforced, then the session cache is tried, then the
			// server, and on a server error the disk copy.
			logger.entry(new Object[] { "export key : "+this });
			byte []exportData = null;

			if (session instanceof KMIPSession)
				return doXMLExport(false);

			try {
				policyExportEnforcer();
			} catch (RuntimeException ex) {
				logger.error("export command : Error in enforcing policy");
				logger.catching(ex);
				throw ex;
			}

			KeyExportData[] keyData = null;

			// A cache hit returns without any server call.
			keyData = fetchKeyDataFromCache(false);
			logger.debug("Cached key now : "+this);

			if (keyData != null) {

				// The last entry is used; secret keys hold hex text that is converted to bytes,
				// while other keys return the bytes of the text as is.
				int index = keyData.length - 1;
				if (this instanceof NAESecretKey)
					return DalberexProvider.hex2ByteArray( keyData[index].getKeyData() );
				else
					return ((keyData[index].getKeyData()).getBytes());
			}

			try {
				// Passing true tells the server path that policy was already enforced above.
				exportData = doXMLExport(true);
			}catch (NAEException ex) {
				logger.error("export command : Error in XML export command");
				logger.catching(ex);
				// On a server failure the disk copy is the fallback; without one, the server error
				// is rethrown wrapped.
				keyData = getFromDisk(false);
				if (keyData != null) {
					int index = keyData.length - 1;
					if (this instanceof NAESecretKey)
						return DalberexProvider.hex2ByteArray(keyData[index].getKeyData() );
					else
						return (keyData[index].getKeyData()).getBytes();
				} else {
					 throw new NAEException(ex);
				}	
			}
			return exportData;
		}
		
	/**
	 * Disk fallback serves only single-version requests and only for NAESession sessions;
	 * otherwise, or when nothing is stored, it returns null.
	 */
	protected KeyExportData[] getFromDisk(boolean allVersion) {
			KeyExportData[] keyData = null;

			if (allVersion)
				// not cached
				return null;

			NAESession naeSession = getNAESession();

			if (naeSession == null)
				return null;

			keyData = naeSession.getKeyFromDisk( this, allVersion ); 

			return keyData;
	}
	
	/**
	 * Sets the field to the provider's default session when none was given, so later calls on this
	 * key use it too; returns null for other session types such as KMIP.
	 */
	private NAESession getNAESession() {
		try {
			if (session == null) {
				session = DalberexProvider.getDefaultSession();
			}
		} catch (IOException e) {
			throw new NAEException(e);
		} catch (XMLException e) {
			throw new NAEException(e);
		}
		if (!(session instanceof NAESession))
			return null;

		return (NAESession) session;
	}
	
	/**
	 * KMIP keys get their material through a get request, and any failure there yields null
	 * instead of an exception.
	 */
	protected byte[] doXMLExport(boolean isPolicyCalled) {
		logger.entry(new Object[] { "doXMLExport key : "+getKeyVersion() });
		
		if (session instanceof KMIPSession) {
			KMIPResponse resp = new KMIPResponse();
			try {
				Connection conn = Session.getConnection(session);
				KMIPRequest.writeGetKeyRequest(conn, keyName.getName());
				byte[] material = resp.processGetKeyResponse(conn);
				freeKMIPConnection(conn);
				return material;
			} catch (Exception e) {
				logger.error(e.getMessage());
				return null;
			}			
		}
	
		// Exports only the current version from the server and decodes the last entry the same way
		// export does.
		KeyExportData[] keyData = doXMLExport(false, isPolicyCalled);
		if (keyData == null)
			return null;
		
		int index = keyData.length - 1;
		if (this instanceof NAESecretKey)
			return DalberexProvider.hex2ByteArray( keyData[index].getKeyData() );
		else
			return ((keyData[index].getKeyData()).getBytes());
	}

	/**
	 * This method exports a key based on the allVersions flag.
	 * If <code>allVersions</code> is true, all versions of the key will be returned.
	 * 
		 * @param allVersions : Boolean flag true if all versions of a key is to be exported.
	 * @return KeyExportData[] array.
	 */
	public KeyExportData[] export(boolean allVersions) {
		// Exports with no format string.
		return export(allVersions, null);
	}

	/**
	 * This method exports key.
	 * @param allVersions : Boolean flag true if all versions of a key is to be exported.
	 * @return KeyExportData[] array.
	 */

	public KeyExportData[] doXMLExport(boolean allVersions,boolean isPolicyCalled ) {
		// Goes to the server directly, skipping both the cache and the disk fallback.
		return exportKeyData(allVersions, null, isPolicyCalled);
	}
	
	/**
	 * @return String
	 */
	private String orgName;
	/**
	 * Holds the name exactly as given to the constructor, including any '#' suffix; it stays null
	 * for KMIP sessions.
	 */
	public String getOrgName() {
		return orgName;
	}
	/**
	 * This method exports a key based on the allVersions flag.
	 * If <code>allVersions</code> is true, all versions of the key will be returned.
	 * 
	 * @param allVersions : Boolean flag true if all versions of a key is to be exported.
	 * @return KeyExportData[] array.
	 */
	public KeyExportData[] export(boolean allVersions, String format) {
		
		// Policy is enforced before the cache lookup, so a denied export is never served from
		// cache.
		try {
			policyExportEnforcer();
		} catch (RuntimeException ex) {
			logger.error("export command : Error in enforcing policy");
			logger.catching(ex);
			throw ex;
		}
		
		// A key named with an explicit version always exports just that version, whatever flag the
		// caller passed.
		if (!genericRequest) {
			// a specific version was requested
			allVersions = false;
		}

		KeyExportData[] keyData = null;

		keyData = fetchKeyDataFromCache(allVersions);
				
		if (keyData != null)
			return keyData;

		KeyExportData[] exportData = null;
		try {
			exportData = exportKeyData(allVersions, format, true);
	}catch (NAEException ex) {
			logger.error("export command : Error in XML export command");
			logger.catching(ex);
			// getFromDisk returns null for all-versions requests, so those always rethrow the
			// server error.
			exportData = getFromDisk(allVersions);
			if (exportData == null)
				throw new NAEException(ex);
	}	
		return exportData;
	}
	
	/**
	 * Core server export: one attempt per IP, the response decoded into KeyExportData, and for
	 * secret keys with caching on the result stored in the session cache.
	 */
	private KeyExportData[] exportKeyData(boolean allVersions, String format, boolean isPolicyCalled) {

		logger.entry();
		KeyExportData[] keyData = null;
		Connection conn = null;
		long requestID = 0;
		int numberOfRetry = getRetryCount();
		logger.info("export: number of retry: "+numberOfRetry);
		int count = 0;
		// Default text for the final error when every attempt times out.
		String message = "export is failed due to time out";

		// retry across the IPs configured for load balancing
		while (numberOfRetry-- > 0) {
			try {
				if(Config.s_clusterSynchronizationDelay != 0){
					conn = NAESessionBase.getConnectionForKey(session,keyName.toString());
				}else{
					conn = NAESessionBase.getConnection(session);
		}
			} catch (Exception e) {
				throw new NAEException(e);
			}

			logger.debug("Send request to NAE Server {}",
					new Object[] { conn.getIPAddress() });
			requestID = conn.nextRequestID();

			try {
				// Policy is checked on every attempt, before the request is written, unless the caller did.
				if (!isPolicyCalled)
					policyExportEnforcer();
			// Public keys use their own request writer; others send the generic export request
			// with the connection's protocol version strings.
			if (this instanceof NAEPublicKey)
				XMLPublicKeyExportRequest.write(conn, requestID, keyName, keyVersion, allVersions, format);
			else
			XMLRequest.writeKeyExportRequest( conn, requestID, keyName, keyVersion, allVersions, format,
						null, conn.getVersionString(),
						conn.getVersionPerRequest());
		}
		
			catch (IOException e) {
			message = e.getMessage();
				conn.close();
				try {
					NAESessionBase.freeConnectionImpl(session, conn, true);
				} catch (IOException e1) {
			}
				// A write failure is not retried.
				throw new NAEException("Could not write key export request", e);
		}
			
			try {
				KeyExportResponseProcessor processor = new KeyExportResponseProcessor(this instanceof NAEPublicKey);
				processor.processResponse(conn, Long.toString(requestID));
			logger.info("[{}] [-] [{}] [{}] [op={}] [{}] {}",
						new Object[] {
								conn.getLogString(),
								session != null ? session.getUser() : "",
								new Long(requestID), 
								"KeyExport",
								keyName.toString()
											+ "#" + (keyVersion != 0 ? String.valueOf(keyVersion)
														: ""), "Success" });

				// count marks a successful read; the check after the loop throws with the last
				// message when it is still 0.
				keyData = processor.keyExportData;
				count++;
			}
			catch (SocketTimeoutException e) {
				logger.error("read time out in processing response from the server", e);
				message = e.getMessage();
				conn.close();
				try {
					NAESessionBase.freeConnectionImpl(session, conn, true);
				} catch (IOException e1) {
					logger.error("got io exception while freeing the connection", e1);
				}
				continue;
			}
			catch (IOException e) {
				logger.error("got exception", e);
				message = e.getMessage();
				conn.close();
				try {
					NAESessionBase.freeConnectionImpl(session, conn, true);
				} catch (IOException e1) {
				}
				continue;
			}
			
			catch (Exception e) {
				logger.error("got exception", e);
				message = e.getMessage();
				conn.close();
				try {
					NAESessionBase.freeConnectionImpl(session, conn, true);
				} catch (IOException e1) {
					logger.error("got io exception while freeing the connection", e1);
					throw new NAEException("Could not write key export request", e1);
				}
				// Non-fatal server errors are raised at once; any other unexpected error reaches
				// the break with count still 0, so the check below throws with its message.
				if (e instanceof NonFatalErrorFromServerException)
					throw new NAEException(e);
			}
			break;
		}
		if (count == 0)
			throw new NAEException(message);

		// Only the successful connection is released here; failed ones were freed in their catch
		// blocks.
		freeKMIPConnection(conn);

			// Caching applies only to secret keys while the symmetric cache setting is not
			// disabled and this key is cacheable.
			if (this instanceof NAESecretKey &&
					Config.s_keyCacheEnabled != Config.KEY_CACHE_DISABLED) {
				if (cacheable) {
					try {
						if ( session == null)
							session = DalberexProvider.getDefaultSession();
					} catch (IOException e) {
						throw new NAEException(e);
					} catch (XMLException e) {
						throw new NAEException(e);
					}
					
				logger.debug("SetCacheKeyData"+getKeyVersion());
					// allVersions is passed so the cache records whether the array covers every
					// version.
					setCacheKeyData((NAESecretKey) this, keyData, allVersions);

				}
		}

		logger.exit();
		return keyData;
	}
	
	private KeyExportData[] fetchKeyDataFromCache(boolean allVersion) {
		// Looks up cached export data for the version this key should use, first resolving an
		// unknown version to the master active version.
		logger.entry(new Object[] { "fetchFromCache key version : "+keyVersion });
		KeyExportData[] result = null;
		
		NAESession naeSession = getNAESession();
	
		if (naeSession == null)
			return null;
	
		// An unknown version (-1) takes maKey when one is already known.
		if (keyVersion < 0) {
			if (maKey > 0) {
				keyVersion = maKey;
			}
		}
		
		// If still unknown, all-version info is fetched to compute maKey, which is also stored in
		// the session's name-to-version map; if that fails, a version stored earlier for this name
		// is reused.
		if (keyVersion < 0) {
			try {
	
				getKeyInfoData(true);
				keyVersion = maKey;
				Map<String, Integer> maks = naeSession.getMaks();
				String keyName = getName();
				maks.put(keyName, maKey);
			} catch (Exception ex) {
				logger.error("fetchKeyInfo command : Error in keyinfo");				
				logger.catching(ex);
				if(naeSession.getMaks()!=null && naeSession.getMaks().size()>0 && naeSession.getMaks().get(getName())!=null)
						keyVersion = naeSession.getMaks().get(getName());
			}
		}
		
		// For generic requests the active version replaces the selected one, so "abc" follows the
		// newest Active version while "abc#3" keeps 3. The keyVersion field itself is overwritten
		// and later requests send it.
		if (genericRequest && maKey >= 0) {
			logger.debug("Existing key version : "+keyVersion+" MAK key version : "+maKey);
		
			if (keyVersion != maKey) {
				keyVersion = maKey;
			}
		}
		
		result = naeSession.getKeyFromCache( this, allVersion ); 
		
		logger.exit(result);
		return result;	
	}
	
	/**
	 * Modifies the state of a version, e.g. Active, Retired or Restricted.
	 * @param keyVersion int version of the key to be used
	 * @param versionState String state of the version
	 */
	public void modifyVersion(int keyVersion, String versionState) {
		// Sets the state of one version on the server; the parameter shadows the keyVersion field,
		// so this object's selected version is unchanged.
		Connection conn;
		try {
			if(Config.s_clusterSynchronizationDelay != 0){
				conn = NAESessionBase.getConnectionForKey(session,keyName.toString());
			}else{
				conn = NAESessionBase.getConnection(session);
			}
		} catch (Exception e) {
			throw new NAEException(e);
		}

		logger.debug("Send request to NAE Server {}",
				new Object[] { conn.getIPAddress() });
		long requestID = conn.nextRequestID();
		try {
			XMLRequest.writeKeyVersionModifyRequest( conn, requestID, keyName, keyVersion, versionState, conn.getVersionString(), conn.getVersionPerRequest());
		}catch (IOException e) {
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(session, conn, true);
			} catch (IOException e1) {
			}
			throw new NAEException("Could not write key version modify request", e);
		}
	
		try {
			KeyVersionModifyResponseProcessor processor = new KeyVersionModifyResponseProcessor();
			processor.processResponse(conn, Long.toString(requestID));

			logger.info("[{}] [-] [{}] [{}] [op={}] [{}] {}",
					new Object[] { conn.getLogString(),
							session != null ? session.getUser() : "",
							new Long(requestID), "KeyVersionModify",
							keyName + "#" + keyVersion, "Success" });
		}
		catch (Exception e) {
			logger.error("Read error. {}", e);
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(session, conn, true);
			} catch (IOException e1) {
			}
			NAEException.throwChainedException(e);
		}

		stickyKey(conn, session, keyName.getName());
		freeKMIPConnection(conn);
		try {
			NAESessionBase.freeConnectionImpl(session, conn, true);
		} catch (IOException e) {
		}
		logger.debug("modifyVersion() set to false");
		// Cleared so counts and version states are reloaded on next use.
		infoLoaded = false;
	}

	/**
	 * Clones this key. 
	 * Cloning does not include versioned key.
	 * 
	 * @param newKeyName String name of the key to be cloned.
	 */
	public void cloneKey(String newKeyName) {
		// Copies a non-versioned key to a new name: XML sessions send a clone request, KMIP
		// sessions export the material and register it again under the new name.
		if (isVersioned())
			throw new NAEException("Cannot clone versioned key.");
		Connection conn;
		try {
			if(Config.s_clusterSynchronizationDelay != 0){
				conn = NAESessionBase.getConnectionForKey(session,keyName.toString());
			}else{
				conn = NAESessionBase.getConnection(session);
			}
		} catch (Exception e) {
			throw new NAEException(e);
		}
		
		if (session instanceof KMIPSession) {
			// The connection is released before the KMIP path, since cloneKMIPKey's calls open
			// their own connections.
			freeKMIPConnection(conn);
			try {
				cloneKMIPKey( conn, newKeyName );				
			}catch (Exception e) {
				throw new NAEException(e);
			}
			return;
		}
		logger.debug("Send request to NAE Server {}",
				new Object[] { conn.getIPAddress() });
		long requestID = conn.nextRequestID();
		try {
			XMLRequest.writeKeyCloneRequest( conn, requestID, keyName, new KeyName(newKeyName), conn.getVersionString(), conn.getVersionPerRequest());
		
		}catch (IOException e) {
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(session, conn, true);
			} catch (IOException e1) {
			}
			throw new NAEException("Could not write key clone request", e);
		}

		try {
			KeyCloneResponseProcessor processor = new KeyCloneResponseProcessor();
			processor.processResponse(conn, Long.toString(requestID));

			logger.info("[{}] [-] [{}] [{}] [op={}] [{}] {}",
					new Object[] { conn.getLogString(),
							session != null ? session.getUser() : "",
							new Long(requestID), "KeyClone", newKeyName,
							"Success" });
		}
		catch (Exception e) {
			logger.error("Read error. {}", e);
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(session, conn, true);
			} catch (IOException e1) {
			}
			NAEException.throwChainedException(e);
		}

		stickyKey(conn, session, keyName.getName());
		freeKMIPConnection(conn);
		try {
			NAESessionBase.freeConnectionImpl(session, conn, true);
		} catch (IOException e) {
		}

	}
	
	private void cloneKMIPKey( Connection conn, String newKeyName ) throws NAEException, Exception {
		// Reads the source key's KMIP attributes, exports its material, and registers it under the
		// new name as the same subclass with a spec built from those attributes.
		KMIPAttributes getAttributes = new KMIPAttributes();
		getAttributes.add(KMIPAttributeNames.KMIPAttribute.ApplicationSpecificInformation);
		getAttributes.add(KMIPAttributeNames.KMIPAttribute.CryptographicAlgorithm);
		getAttributes.add(KMIPAttributeNames.KMIPAttribute.CryptographicLength);
		getAttributes.add(KMIPAttributeNames.KMIPAttribute.ContactInformation);
		getAttributes.add(KMIPAttributeNames.KMIPAttribute.Link);
		getAttributes.add(KMIPAttributeNames.KMIPAttribute.ObjectGroup);
		getAttributes.add(KMIPAttributeNames.KMIPAttribute.ContactInformation);
		KMIPAttributes got = getKMIPAttributes(getAttributes);
		
		// create a new key parameter specification using these attributes
		byte[] rawKey = doXMLExport(false);
		// The new spec takes its length from the fetched CryptographicLength and carries all
		// fetched attributes.
		NAEParameterSpec spec = new NAEParameterSpec( newKeyName, got.getCryptographicLength(),
				got,
				(KMIPSession)session);

		// Each branch builds a key object of the matching subclass named newKeyName, so
		// registerKey's name check passes.
		if( this instanceof NAESecretKey) {
			NAESecretKey naeSK = getSecretKey( newKeyName, session);
			naeSK.registerKey( rawKey, got.getCryptographicAlgorithm().getPrintName(), KMIPKeyFormatTypes.KeyFormatType.Raw, spec );
		}
		else if( this instanceof NAEPublicKey) {
			NAEPublicKey naePK = getPublicKey( newKeyName, session );
			naePK.registerKey( rawKey, got.getCryptographicAlgorithm().getPrintName(), KMIPKeyFormatTypes.KeyFormatType.Raw, spec );
		}
		else // NAEPrivateKey
		{
			NAEPrivateKey naePK = getPrivateKey( newKeyName, session );
			naePK.registerKey( rawKey, got.getCryptographicAlgorithm().getPrintName(), KMIPKeyFormatTypes.KeyFormatType.Raw, spec );			
		}
		return;
	}

	/**
	 * Always returns null.
	 *  
	 * @return null
	 */
	@Override
	public byte[] getEncoded() {
		return null;
	}

	/**
	 * When using KMIP, returns the format type of the key.
	 * 
	 * @return String the format type.
	 */
	@Override
	public String getFormat() {
		// For KMIP keys a null format triggers one refresh unless info is already loaded; a loaded
		// null is returned as is. Other sessions always get null.
		if (session instanceof KMIPSession ) {
			if (format != null || infoLoaded)
				return format;
			refreshInfo();
			return format;
		}
		return null;
	}

	/**
	 * Gets a NAEPrivateKey object by specifying the key name. Call this method
	 * after creating the NAEPrivateKey on the key server using
	 * <code>NAEKeyGenerator</code> generate or importKey methods.
	 * <p>
	 * NOTE Uses the default session via the DalberexProvider.
	 * 
	 * @param name String name of a private key
	 * @return NAEPrivateKey
	 */
	public static NAEPrivateKey getPrivateKey(String name) {
		// If the default session cannot be obtained, the key is built with a null session, which
		// the constructor accepts; the same holds for the public and secret key variants below.
		NAESession session = null;
		try {
			session = (NAESession) DalberexProvider.getDefaultSession();
		} catch (IOException ioe) {
			session = null;
		} catch (XMLException xmle) {
			session = null;
		}

		return new NAEPrivateKey(name, session);
	}

	/**
	 * Gets a NAEPrivateKey object by specifying the key name. Call this method
	 * after creating the NAEPrivateKey on the key server using
	 * NAEKeyGenerator generate or importKey methods.
	 * 
	 * @param name
	 *            a <code>String</code> specifying the name of a private key.
	 * @param session
	 *            an NAESessionInterface object.
	 */
	public static NAEPrivateKey getPrivateKey(String name,
			NAESessionInterface session) {
		return new NAEPrivateKey(name, session);
	}

	/**
	 * Gets a NAEPublicKey object by specifying the key name. Call this method
	 * after creating the NAEPublicKey on the key server using
	 * <code>NAEKeyGenerator</code> generate or importKey methods.
	 * <p>
	 * NOTE Uses the default session via the DalberexProvider.
	 * 
	 * @param name String name of a public key
	 * @return NAEPublicKey
	 */
	public static NAEPublicKey getPublicKey(String name) {
		NAESession session = null;
		try {
			session = (NAESession) DalberexProvider.getDefaultSession();
		} catch (IOException ioe) {
			session = null;
		} catch (XMLException xmle) {
			session = null;
		}

		return new NAEPublicKey(name, session);
	}

	/**
	 * Gets a NAEPublicKey object by specifying the key name. Call this method
	 * after creating the NAEPublicKey on the key server using
	 * NAEKeyGenerator generate or importKey methods.
	 * 
	 * @param name
	 *            a <code>String</code> specifying the name of a public key.
	 * @param session
	 *            an NAESessionInterface object.
	 */
	public static NAEPublicKey getPublicKey(String name,
			NAESessionInterface session) {
		return new NAEPublicKey(name, session);
	}

	/**
	 * Gets a NAESecretKey object by specifying the key name. Call this method
	 * after creating the NAESecretKey on the key server using
	 * <code>NAEKeyGenerator</code> generate or importKey methods.
	 * <p>
	 * NOTE Uses the default session via the DalberexProvider.
	 * 
	 * @param name String name of a secret key
	 * @return NAESecretKey
	 */
	public static NAESecretKey getSecretKey(String name) {
		NAESession session = null;
		try {
			session = (NAESession) DalberexProvider.getDefaultSession();
		} catch (IOException ioe) {
			session = null;
		} catch (XMLException xmle) {
			session = null;
		}

		return new NAESecretKey(name, session);
	}

	/**
	 * Gets a NAESecretKey object by specifying the key name. Call this method
	 * after creating the NAESecretKey on the key server using
	 * <code>NAEKeyGenerator</code> generate or importkey methods.
	 * 
	 * @param name a <code>String</code> specifying the name of a secret key.
	 * @param session an NAESessionInterface object.
	 */
	public static NAESecretKey getSecretKey(String name,
			NAESessionInterface session) {
		return new NAESecretKey(name, session);
	}

	/**
	 * Gets a list of all NAEKey objects on the key server. This
	 * method uses the default session via the DalberexProvider.
	 * 
	 * @return NAEKey[]
	 */
	public static NAEKey[] getKeys() {
		return getKeys(null);
	}

	/**
	 * Gets an array of all NAEKey objects. Call this method after creating the
	 * NAEKey on the key server using NAEKeyGenerator generate or
	 * importKey methods.
	 */
	public static NAEKey[] getKeys(NAESessionInterface session) {
		// check if this is a KMIP session
		// run the locate command
		if (session instanceof KMIPSession)
			return getAllKMIPKeys(session);

		// XML path: one key query lists every key the server returns, and each resulting key is
		// bound to the given session before return.
		Connection conn;
		try {
			conn = NAESessionBase.getConnection(session);
		} catch (Exception e) {
			throw new NAEException(e);
		}

		logger.debug("Send request to NAE Server {}",
				new Object[] { conn.getIPAddress() });
		long requestID = conn.nextRequestID();
		try {
			XMLRequest.writeKeyQueryRequest( conn, requestID, conn.getVersionString(), conn.getVersionPerRequest() );
		}catch (IOException e) {
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(session, conn, true);
			} catch (IOException e1) {
			}
			throw new NAEException("Could not write key query request", e);
		}
		
		KeyQueryResponseProcessor processor;
		try {
			processor = new KeyQueryResponseProcessor();
			processor.processResponse(conn, Long.toString(requestID));

			logger.info("[{}] [-] [{}] [{}] [op={}] [{}] {}",
					new Object[] { conn.getLogString(),
							session != null ? session.getUser() : "",
							new Long(requestID), "KeyQuery", "", "Success" });
		}
		catch (Exception e) {
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(session, conn, true);
			} catch (IOException e1) {
			}
			throw new NAEException("Could not process key gen response", e);
		}

		try {
			// The success path releases the connection with the close flag false, while the error
			// paths close it and pass true.
			NAESessionBase.freeConnectionImpl(session, conn, false);
		} catch (IOException e) {
			throw new NAEException(e);
		}
		NAEKey[] keys = processor.keys;
		for (int i = 0; i < keys.length; i++)
			keys[i].session = session;

		return keys;
	}

	/*
	 * KMIP Helper method to get back an array of managed objects
	 */
	private static NAEKey[] getAllKMIPKeys(NAESessionInterface session) {
		// Locates every managed object with no filter, fetches each by identifier, and keeps key
		// objects; a locate failure returns null, while a fetch failure throws.
		KMIPSession ksession = ((KMIPSession)session);
		Set<String> managedObjectIdentifiers = null;

		try {
			managedObjectIdentifiers = ksession.locate((KMIPAttributes)null);
		}catch (Exception e) {
			logger.debug("Exceeeption locating all keys");
			return null;
		}
		
		NAEKey[] answer = new NAEKey[managedObjectIdentifiers.size()];
		int k=0;
		Object managedObject = null;

		Iterator<String> varIterator = managedObjectIdentifiers.iterator();
		while (varIterator.hasNext()) {
			
			String uid = varIterator.next();

			try {
				managedObject = ksession.getManagedObject(uid);
			} catch (Exception n) {
				throw new NAEException(n);
			}
			// Objects of other types leave their slot null because k advances regardless, so the
			// array length always equals the number of identifiers.
			if (managedObject instanceof NAEPublicKey)
				answer[k] = (NAEPublicKey)managedObject;
			else
			if (managedObject instanceof NAEPrivateKey)
				answer[k] = (NAEPrivateKey)managedObject;
			else
			if (managedObject instanceof NAESecretKey)
				answer[k] = (NAESecretKey)managedObject;
			k++;
		}
		return answer;
	}

	/**
	 * Deletes this <code>NAEKey</code> from the key server.
	 */
	public synchronized void delete() {
		// An already deleted key returns quietly. Otherwise a KMIP destroy or an XML delete is
		// sent, and valid becomes false only after the response is processed without error.
		if (!valid)
			return;
		
		Connection conn = null;
		try {
			if(Config.s_clusterSynchronizationDelay != 0){
				conn = NAESessionBase.getConnectionForKey(session,keyName.toString());
			}else{
				conn = NAESessionBase.getConnection(session);
			}
		} catch (Exception e) {
			if (conn != null)
				freeKMIPConnection(conn);
			throw new NAEException(e);
		}

		logger.debug("Send request to NAE Server {}",
				new Object[] { conn.getIPAddress() });

		long requestID = conn.nextRequestID();
		
		if (session instanceof KMIPSession ) {
			// The KMIP writer returns the batch id it used, which the response check then matches.
			requestID = writeKMIPDeleteRequest(conn,requestID);
			processKMIPDestroyResponse(conn, requestID);
		}
		else {
			writeKeyDeleteRequest(conn,requestID);	
			processDestroyResponse(conn, requestID);
		}
		
		freeKMIPConnection(conn);


		valid = false;
	}

	/**
	 * After success, the key's device mapping is removed when a cluster synchronization delay is
	 * set; any error closes and frees the connection before it is rethrown chained.
	 */
	private void processDestroyResponse(Connection conn, long requestID) {
		try {
			KeyDeleteResponseProcessor processor = new KeyDeleteResponseProcessor();
			processor.processResponse(conn, Long.toString(requestID));

			logger.info("[{}] [-] [{}] [{}] [op={}] [{}] {}",
					new Object[] { conn.getLogString(),
							session != null ? session.getUser() : "",
							new Long(requestID), "DestroyKey", keyName, "Success" });

			if(Config.s_clusterSynchronizationDelay != 0 && session!=null){
				session.removeKeyToDeviceIPMapping(keyName.toString());
			}
		}catch (Exception e) {
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(session, conn, true);
			} catch (IOException e1) {
			}
			NAEException.throwChainedException(e);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void processKMIPDestroyResponse(Connection conn, long requestID) {
		// Checks only the batch item whose id matches; a non-Success status throws with the
		// server's message, which the catch wraps after closing and freeing the connection.
		try {
			KMIPResponse processor = new KMIPResponse();
			ResponseMessage rm = processor.getResponseMessage(conn);
			Iterator<ResponseBatchItem> rbIter = rm.getResponseBatchItems().iterator();
			while (rbIter.hasNext()) {
				ResponseBatchItem rbi = rbIter.next();
				String itemBatchId = new String(rbi.getBatchId().getBatchID());
				if (itemBatchId.equals(Long.toString(requestID)))  
					if (rbi.getResultStatus().getResultStatus() != KMIPResultStatuses.Statuses.Success)
						throw new NAEException(rbi.getResultMessage().getResultMessage());
			}

			logger.info("[{}] [-] [{}] [{}] [op={}] [{}] {}",
					new Object[] { conn.getLogString(),
							"",
							new Long(requestID), "Destroy", keyName.toString(), "Success" });

			if(Config.s_clusterSynchronizationDelay != 0 && session!=null){
				session.removeKeyToDeviceIPMapping(keyName.toString());
			}
		} catch (Exception e) {
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(session, conn, true);
			} catch (IOException e1) {
			}
			NAEException.throwChainedException(e);
		}		
	}
	
	/**
	 * A write error closes and frees the connection before the chained exception.
	 */
	private void writeKeyDeleteRequest(Connection conn, long requestID) {
		try {
			XMLRequest.writeKeyDelRequest( conn, requestID, keyName, conn.getVersionString(), conn.getVersionPerRequest());
		} catch (Exception e) {
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(session, conn, true);
			} catch (IOException e1) {
			}
			NAEException.throwChainedException("Could not write key del request", e);
		}
	}
	
	/**
	 * Returns the batch id from the KMIP writer, which may differ from the id passed in.
	 */
	private long writeKMIPDeleteRequest(Connection conn, long requestID) {
		try {
			requestID = KMIPRequest.writeDelRequest( conn, requestID, keyName );
		} catch (Exception e) {
			conn.close();
			try {
				NAESessionBase.freeConnectionImpl(session, conn, true);
			} catch (IOException e1) {
			}
			NAEException.throwChainedException("Could not write key del request", e);
		}
		return requestID;
	}
	
	/**
	 * Returns the name of a key.
	 */
	public String getName() {
		// Base name only; a "#version" or "#all" suffix is not included, unlike getOrgName.
		return keyName.toString();
	}

	/**
	 * Replaces only the name; version, flags and loaded info stay as they are.
	 */
	protected void renameKey(String newName) {
		keyName = new KeyName( newName );
	}
	
	// Returns true if the key is a versioned key, false otherwise.
	public boolean isVersioned() {
		// Decides from the selected version when it can: positive, or either all-versions flag,
		// means versioned and 0 means not. For a negative version it loads info, but not after a
		// failed connection, in which case the stored flag is returned.
		if (keyVersion > 0 || allVersions || _encryptAll)
			versioned = true;
		else if (keyVersion == 0)
			versioned = false;
		else {
			if (!infoLoaded && !connectionFailed)
				refreshInfo();
			if (!valid) {
				throw new NAEException("The key is not valid");
			}
		}
		// After a refresh that found a non-versioned key, keyVersion is 0 and this forces false.
		if(keyVersion == 0)
			versioned = false;

		logger.debug("return: "+versioned+",_allVersion: "+allVersions+",_encall"+_encryptAll+",got info: "+infoLoaded);

		return versioned;
	}

	/**
	 * Checks whether this key is a symmetric or asymmetric key.
	 * 
	 * @return boolean
	 */
	public boolean isSymmetric() {
		// Unlike the other metadata getters this never refreshes info.
		return symmetric;
	}

	/**
	 * Checks whether this key is a deletable key or not.
	 * 
	 * @return boolean
	 */
	public boolean isDeletable() {
		if (!infoLoaded)
			refreshInfo();
		if (!valid)
			throw new NAEException("The key is not valid");

		return deletable;
	}

	public boolean isExportable() {
		if (!infoLoaded)
			refreshInfo();
		if (!valid)
			throw new NAEException("The key is not valid");

		return exportable;
	}

	/**
	 * Returns the size of a key.
	 * 
	 * @return int
	 */
	public int getKeySize() {

		if (!infoLoaded)
			refreshInfo();
		if (!valid)
			throw new NAEException("The key is not valid");
		return keySize;
	}

	/**
	 * Returns the total number of versions for a key.
	 * 
	 * @return int
	 */
	public int getAllKeyVersions() {
		if (!infoLoaded)
			refreshInfo();
		if (!valid)
			throw new NAEException("The key is not valid");
		return allKeyVersions;
	}

	/**
	 * Returns the number of active key versions for a key.
	 * 
	 * @return int the number of active versioned keys.
	 */
	public int getActiveKeyVersions() {
		if (!infoLoaded)
			refreshInfo();
		if (!valid)
			throw new NAEException("The key is not valid");
		return activeKeyVersions;
	}

	/**
	 * Returns the number of restricted key versions for a key.
	 * 
	 * @return int
	 */
	public int getRestrictedKeyVersions() {
		if (!infoLoaded)
			refreshInfo();
		if (!valid)
			throw new NAEException("The key is not valid");
		return restrictedKeyVersions;
	}
	
	/**
	 * The version the caller named, or -1; only the constructor sets it, so refreshes and cache
	 * lookups never change it.
	 */
	protected int getV () {
		return requestedKeyVersion;
	}

	/**
	 * Version used for operations; refreshInfo and generateVersion set it to the selected version.
	 */
	protected int getKeyV () {
		return currentKeyVersion;
	}

	/**
	 * Changes only the selected version; currentKeyVersion and infoLoaded are left untouched.
	 */
	protected void setKeyVersion(int version){
		keyVersion = version;
	}
	
	/**
	 * Returns the version number for a key.
	 * 
	 * @return int the version number for a key.
	 */
	public int getKeyVersion() {
		
		// Non-versioned keys report 0 whatever keyVersion holds; a version of -1 triggers one
		// refresh, which sets it to the requested, active or last listed version.
		if(!isVersioned()){
			logger.debug("NAEKey: getKeyVersion() Not a versioned key ");
			return 0;
		}
		if(keyVersion == -1 && !connectionFailed ){
			if (!infoLoaded){
				logger.debug("NAEKey: getKeyVersion(): caliing refresh info");
				refreshInfo();
			}
				
			if (!valid)
				throw new NAEException("The key is not valid");	
		}
		return keyVersion;
	}

	/**
	 * Returns the number of retired key versions for a key.
	 * 
	 * @return int
	 */
	public int getRetiredKeyVersions() {
		if (!infoLoaded)
			refreshInfo();
		if (!valid)
			throw new NAEException("The key is not valid");
		return retiredKeyVersions;
	}

	/**
	 * Set key material
	 * 
	 * @param data : key material in byte array.
	 */
	public void setKeyData(byte[] data) {
		
		// Copies the input so later changes to the caller's array do not affect this key; a null
		// array throws NullPointerException at data.length.
		keyData =  new byte[data.length];
		System.arraycopy(data, 0, keyData, 0, keyData.length);

	}

	/**
	 * Return key material
	 * 
	 * @return byte[] : key material.
	 */
	public byte[] getKeyData() {
		// Fetches and keeps the current version's material on first use; when the fetch yields
		// null the field stays null and the next call tries again.
		if (keyData == null)
			keyData = doXMLExport(false);
		if (keyData == null)
			return null;
		// Returns a copy so callers cannot alter the stored material.
		byte[] data = new byte[keyData.length];
		System.arraycopy(keyData,0,data,0,keyData.length);
		return data;

	}

	/**
	 * Returns information related to this key. On the basis of
	 * allVersions flag it returns information of all versions of a key
	 * or current version of a key.
	 * 
	 * @param allVersions : Boolean flag true if total key versions.
	 * @return KeyInfoData[] : Array of objects with key information.
	 */
	public KeyInfoData[] getKeyInfoData(boolean allVersions) {
		logger.debug("Keyinfo: _gotInfo"+infoLoaded+" Local allVersions:"+allVersions+" instance _allVersions:"+this.allVersions);		
		// Refreshes when info is not loaded or the requested scope differs from the current flag,
		// e.g. asking for all versions after a single-version load.
		if(!infoLoaded || allVersions != this.allVersions){
			logger.debug("Call getKeyInfoData::::::::::::::::::::::::::::::");			
			// save old value
			boolean prevState = this.allVersions;

			// temporarily set value
			this.allVersions = allVersions;

			refreshInfo();

			// restore the flag if it was set before
			if (prevState)
				this.allVersions = prevState;
		}

		if (!valid)
			throw new NAEException("The key is not valid");

		return keyInfoData;
	}

	/**
	 * @return boolean
	 */
	public boolean isValid() {
		// Loads info first, so a key the server reports as invalid returns false.
		if (!infoLoaded)
			refreshInfo();
		return valid;
	}

	/**
	 * @return NAESessionInterface
	 */
	public NAESessionInterface getSession() {
		return session;
	}

	/**
	 * @return UniqueIdentifier
	 */
	public UniqueIdentifier getKmipUniqueIdentifier() {
		return uniqueIdentifier;
	}
	
	/**
	 * Sets the session only when none is set; an existing session is never replaced.
	 */
	protected void setSession(NAESessionInterface session) {
		if (this.session == null)
			this.session = session;
	}
	
	/**
	 * Returns the IP count of the load balancer in use: the session's current one when there are
	 * several, otherwise the first. Example: a balancer with 3 IPs yields 3.
	 */
	private int getRetryCount() {
		if(session == null)
			throw new NAEException("Session is null");
		AbstractLoadBalancer[] loadBalancer = session.getLoadBalancers();
		if(loadBalancer.length > 1)
			return loadBalancer[((Session)session).getCurrentLoadBalancer()].getIPCount();
		else
			return loadBalancer[0].getIPCount();
	}

	/**
	 * Updates the information of a key for which this API is called.
	 */
	public synchronized void refreshInfo() {
		// Loads key metadata from the server into this object; KMIP sessions use refreshKMIPInfo
		// and invalid keys return at once. Each attempt writes a key-info request for the selected
		// version, or for all versions when either flag is set; timeouts retry, other failures
		// fall back to local info.
		if (session instanceof KMIPSession ) {
			refreshKMIPInfo();
			return;
		}
		
		if (!valid) 
			return;
		 
		Connection conn = null;
		KeyInfoResponseProcessor processor = null;
		long requestID = 0;
		boolean isSuccessful = false;
		String message = null;
		
		int numberOfRetry = getRetryCount();
		// The "numberOfRetry-- >= 0" test gives one more attempt than the IP count, e.g. 3
		// attempts for 2 IPs.
		while(numberOfRetry-- >= 0)
		{
			logger.info("refreshInfo: number of retry: "+numberOfRetry);
			try {
				if (Config.s_clusterSynchronizationDelay != 0) {
					conn = NAESessionBase.getConnectionForKey(session, keyName.toString());
				} else {
					conn = NAESessionBase.getConnection(session);
				}
			} catch (Exception e) {
				// On connection failure the call ends quietly when the session's local key asks
				// for a refresh chain or a local copy of this key exists; only otherwise does it
				// throw.
				connectionFailed = true;
				boolean refreshChain = false;
				if(NAESession.getLocalKey() != null) {
					refreshChain = NAESession.getLocalKey().isRefreshChain();
					logger.debug("Connection Error: RefreshChain is set as "+refreshChain);
				}
				if(refreshChain || getLocalInfo()!=null)
					return;
				throw new NAEException(e);
			}
			
			if (conn == null)
				throw new NAEException("Could not get connection due to: " + message);
			logger.debug("Send request to NAE Server {}", new Object[] { conn.getIPAddress() });
			requestID = conn.nextRequestID();
			boolean all = false ;
			// Either flag requests every version, which the maKey computation below needs.
			if(allVersions || _encryptAll)
				all = true;
			logger.debug("keyinfo request: Allversion: "+allVersions+" _encryptAll: "+_encryptAll+" version= "+keyVersion+" all flag: "+all);
			try {
				XMLRequest.writeKeyInfoRequest( conn, requestID, keyName,keyVersion, all , conn.getVersionString(), conn.getVersionPerRequest());
			}
			catch (SocketTimeoutException e) {
				message = e.getMessage();
				logger.error("exception in refresh info", e);
				try {
					NAESessionBase.freeConnectionImpl(session, conn, true);
				} catch (IOException e1) {
					logger.error(e1.getMessage());
				}
				continue;
			} catch (IOException e) {
				logger.error("exception in refresh info",e);
				message = e.getMessage();
				try {
					NAESessionBase.freeConnectionImpl(session, conn, true);
				} catch (IOException e1) {
					logger.error(e1.getMessage());
				}
				connectionFailed = true;
				boolean refreshChain = false;
				if(NAESession.getLocalKey() != null){
					refreshChain = NAESession.getLocalKey().isRefreshChain();
				}
				if(refreshChain || getLocalInfo()!=null)
					return;
				NAEException.throwChainedException("Could not write key info request", e);
			}
			
			try {
				processor = new KeyInfoResponseProcessor();
				processor.processResponse(conn, Long.toString(requestID));
				// Policies are taken from the response before any other field is copied.
				policies = processor.getPolicies();
			} catch (SocketTimeoutException e) {
				logger.error("exception in refresh info",e);
				message = e.getMessage();
				try {
					NAESessionBase.freeConnectionImpl(session, conn, true);
				} catch (IOException e2) {
					logger.error("failed while free connection");
				}
				continue;
			}
			catch ( XMLException e ) {
				logger.error("exception in refresh info",e);
				message = e.getMessage();
				try {
					NAESessionBase.freeConnectionImpl(session, conn, true);
				} catch (IOException e1) {
				}
				// A response whose message contains this error marker marks the key invalid and
				// loaded, so later getters throw without asking the server again.
				if( e.getMessage().indexOf( "<ErrorID>17</ErrorID>" ) != -1 ) {
			  		valid = false; // key is not valid
			  		infoLoaded = true;
			  		return ;
				}
				connectionFailed = true;
				boolean refreshChain = false;
				if(NAESession.getLocalKey() != null){
					refreshChain = NAESession.getLocalKey().isRefreshChain();
				}
				if(!refreshChain && getLocalInfo()==null)
					throw new NAEException(e);
				return;
			}
			catch (IOException e) {
				logger.error("exception in refresh info",e);
				message = e.getMessage();
				try {
					NAESessionBase.freeConnectionImpl(session, conn, true);
				} catch (IOException e1) {
					logger.error(e1.getMessage());
				}
				connectionFailed = true;
				boolean refreshChain = false;
				if(NAESession.getLocalKey() != null) {
					refreshChain = NAESession.getLocalKey().isRefreshChain();
				}
				if(refreshChain || getLocalInfo()!=null)
					return;
				NAEException.throwChainedException("Could not write key info request", e);
			}
			isSuccessful = true;
			break;
		}
		// When every attempt timed out, the same local-info fallback applies before throwing with
		// the last message.
		if (!isSuccessful) {
			logger.error(message);
			connectionFailed = true;
			boolean refreshChain = false;
			if(NAESession.getLocalKey() != null) {
				refreshChain = NAESession.getLocalKey().isRefreshChain();
			}
			if(!refreshChain && getLocalInfo() == null)
				throw new NAEException(message);
			return;
		}
		keySize = processor.keySize;
		versioned = processor.versioned;
		deletable = processor.deletable;
		exportable = processor.exportable;
		canEncrypt = processor.canEncrypt;
		canDecrypt = processor.canDecrypt;
		canWrap = processor.canWrap;
		canUnwrap = processor.canUnwrap;
		canSign = processor.canSign;
		canVerify = processor.canVerify;
		canDerive = processor.canDerive;
		canAgree = processor.canAgree;
		algorithms = processor.algorithms;
		// The first load takes the new per-version array; later loads merge it into the stored one
		// by version.
		if (keyInfoData == null || (keyInfoData != null && keyInfoData.length < 1))
			keyInfoData = processor.keyInfoData;
		else {
				mergeKeyInfo(processor.keyInfoData);
		}
		
		allKeyVersions = processor.allKeyVersions;
		activeKeyVersions = processor.activeKeyVersions;
		restrictedKeyVersions = processor.restrictedKeyVersions;
		retiredKeyVersions = processor.retiredKeyVersions;
		policyOwner = processor.policyOwner;
		
		if(logger.isDebugEnabled())
		for(KeyInfoData data:  keyInfoData){
			logger.debug("KeyInfo : "+data.getKeyVersion()+" "+data.getKeyVersionState());
		}
		int maIndex = -1;
		// With all-version info, maKey becomes the highest positive version whose state is Active,
		// compared case-insensitively. Example: versions 1 Active, 2 Retired, 3 Active give maKey
		// 3 and maIndex at version 3's entry.
		if ((allVersions || _encryptAll) && keyInfoData != null && keyInfoData.length > 0) {
			int tmak = -1;
			for (int i = 0; i < keyInfoData.length; i++) {
				int keyV = keyInfoData[i].getKeyVersion();
				String keyState = keyInfoData[i].getKeyVersionState();
				if (keyV > 0 && keyState != null && keyState.equalsIgnoreCase("Active"))
					if (keyV > tmak) {
						tmak = keyV;
						maIndex = i;
					}
			}
			
			// With no Active positive version, a single entry at version 0 with no state is taken
			// as active, giving maKey 0 for a non-versioned key.
			if (tmak > 0)
				maKey = tmak;
			else if (keyInfoData.length == 1) {
				int keyV = keyInfoData[0].getKeyVersion();
				if (keyV == 0 && keyInfoData[0].getKeyVersionState() == null) {
					tmak = keyV;
					maKey = tmak;
					maIndex = 0;
				}
			}
			logger.debug("TMAK::::::::::::::::: "+tmak+":::::this: "+maKey+" index::::::::"+maIndex);
			if (maIndex > -1)
				logger.debug("MAK::::::::::::::::: "+keyInfoData[maIndex]);
		}
		// Custom attributes are copied into a new object, or cleared when the response has none.
		if(processor.customAttributes != null)
			customAttributes = new CustomAttributes(processor.customAttributes);
		else
			customAttributes = null;

		// A known version selects the entry with that version, or index 0 when none matches, for
		// the default IV; an unknown version takes the active entry, else the last one, and adopts
		// its version. Example: keyVersion -1 with maIndex 2 sets keyVersion to entry 2's version.
		if (versioned) {
			int index = 0; // current version
			if (keyVersion != -1){ // if 0 or some valid version.
				for(int i=0; i<keyInfoData.length;i++){
					if(keyInfoData[i].getKeyVersion() == keyVersion)
						index = i;
				}

			defaultIV = keyInfoData[index].getDefaultIV();
			} else {
				if (maIndex > -1)
					index = maIndex;
				else
					index = keyInfoData.length - 1;
				keyVersion = keyInfoData[index].getKeyVersion();
				defaultIV = keyInfoData[index].getDefaultIV();
			}
		}
		else {
			// Non-versioned keys are pinned to version 0.
			keyVersion =0;
			currentKeyVersion = 0;
		}

		logger.info(
				"[{}] [-] [{}] [{}] [op={}] [{}] {}",
				new Object[] { conn.getLogString(),
						session != null ? session.getUser() : "",
						new Long(requestID), "KeyInfo", keyName + "#" + keyVersion,
						"Success" });

	// The current version and loaded flag are set only after every field has been filled.
	currentKeyVersion = keyVersion;
	infoLoaded = true;
	try {
			// The connection is released without closing; if that fails, a local copy of the key
			// still keeps the call from throwing.
			NAESessionBase.freeConnectionImpl(session, conn,false);
	}
	catch (IOException e) {
		connectionFailed = true;
		if(getLocalInfo()==null)
			throw new NAEException(e);
	}
	}
	
	/**
	 * Null or empty input changes nothing. Input at least as long as the stored array replaces it;
	 * shorter input, such as a single-version reply, overwrites only entries whose version it
	 * contains. Example: stored versions 1, 2, 3 and input {2} replace just the version 2 entry.
	 */
	private void mergeKeyInfo(KeyInfoData[] keyInfoDS) {
		if (keyInfoDS == null || (keyInfoDS != null && keyInfoDS.length < 1))
			return;
		
		int length = keyInfoDS.length;
		if (length >= keyInfoData.length) {
			keyInfoData = keyInfoDS;
			return;
		}

		for (int i = 0; i < keyInfoData.length; i++) {
			KeyInfoData temp = findKeyInfo(keyInfoData[i].getKeyVersion(), keyInfoDS);
			if (temp != null)
				keyInfoData[i] = temp;
		}
	}
	
	/**
	 * Returns the first entry with that version, or null.
	 */
	private KeyInfoData findKeyInfo(int keyVersion, KeyInfoData[] keyInfoDS) {
		for (KeyInfoData data : keyInfoDS)
			if (data.getKeyVersion() == keyVersion)
				return data;
		
		return null;
	}

	/**
	 * Fetches the key with a KMIP get request and lets the response processor fill this object's
	 * fields; any failure sets connectionFailed and is rethrown, and the connection is released
	 * either way.
	 */
	public void refreshKMIPInfo() {
		Connection conn = null;
		try {
			if (Config.s_clusterSynchronizationDelay != 0) {
				conn = NAESessionBase.getConnectionForKey(session, keyName.toString());
			} else {
				conn = NAESessionBase.getConnection(session);
			}
			KMIPRequest.writeGetKeyRequest(conn, keyName.toString());
			KMIPResponse r = new KMIPResponse();
			r.processGetKeyInfoResponse(conn, this);
			
		} catch (Exception e) {
			connectionFailed = true;
			throw new NAEException(e);
		}
		finally {
			if (conn != null)
				freeKMIPConnection(conn);
		}
	}
	
	KeyName getKeyName() {
		return keyName;
	}

	/**
	 * Fallback used when the server cannot be reached: returns the session's locally held key for
	 * this key, or null; refreshInfo and the KMIP methods treat a non-null result as leave to
	 * return without throwing.
	 */
	protected Key getLocalInfo() {
		try {
			if ( session == null)
				session = DalberexProvider.getDefaultSession();
			// Side effects: a found local key overwrites algorithms[0] with its own algorithm (and,
			// from the persistent cache, the rest of its key info), and connectionFailed is cleared
			// whether or not a key was found.
			Key key = session.getLocalKey(this);
			if(key != null){
				if(algorithms == null)
					algorithms = new String[1];
				algorithms[0] = key.getAlgorithm();
				// The persistent-cache copy is read only when that cache is enabled and the
				// session is an NAESession.
				NAEKey cached = Config.s_persistCacheEnabled && session instanceof NAESession
						? ((NAESession) session).getKeyInfoFromPCache(this) : null;
				if(cached != null)
					cached.copyKeyInfo(this);
			}
			connectionFailed = false;
			return key;
		} catch (IOException e) {
			throw new NAEException(e);
		} catch (XMLException e) {
			throw new NAEException(e);
		}
	}
	
	/**
	 * Locates with no attributes, which sends an unfiltered locate.
	 */
	public Set<String> locate() throws NAEException, Exception {
		return locate(null);
	}
	
	/**
	 * Collects identifiers from the batch item whose id equals the returned batch id; duplicates
	 * collapse in the set.
	 */
	public Set<String> locate(KMIPAttributes attrs  )  throws NAEException, Exception {
		UniqueIdentifier  uniqueIdentifierResponse = null;
		Set<String> uniqueAttributeIDs = new HashSet<String>();
		
		if (!valid)
			return null;
		
		if (!(session instanceof KMIPSession ) )
			throw new NAEException("Not a KMIP Session");

		Connection conn;
		try {
			if(Config.s_clusterSynchronizationDelay != 0){
				conn = NAESessionBase.getConnectionForKey(session,keyName.toString());
			}else{
				conn = NAESessionBase.getConnection(session);
			}
		} catch (Exception e) {
			// With no connection but a local copy of the key, null is returned rather than an
			// empty set.
			connectionFailed = true;
			if(getLocalInfo()==null)
				throw new NAEException(e);
			else
				return null;
		}

		logger.debug("Send request to NAE Server {}",
				new Object[] { conn.getIPAddress() });
		long requestID = conn.nextRequestID();

		long batchid =  KMIPRequest.writeLocateRequest(conn, requestID, attrs == null ? null : attrs.getAttributeList() );
		
		KMIPResponse r = new KMIPResponse();
		ResponseMessage rm = r.getResponseMessage(conn);
		freeKMIPConnection(conn);
		for (ResponseBatchItem rbi : rm.getResponseBatchItems()) {
			if (new String(rbi.getBatchId().getBatchID()).equals(Long.toString(batchid))) {

				for (Object item : rbi.getResponsePayload().getAllResponsePayload()) {
					if (item instanceof UniqueIdentifier) { 
						uniqueIdentifierResponse = (UniqueIdentifier)item;
						uniqueAttributeIDs.add(uniqueIdentifierResponse.getUniqueIdentifier());
					}
				}
			}
		}
		return uniqueAttributeIDs;
	}
	
	@SuppressWarnings("unchecked")
	public Set<String> listKMIPAttributes() throws NAEException, Exception {
		// Returns the names of attributes set on this key, taken from AttributeName items in the
		// matching batch item.
		Set<String> attrs = new HashSet<String>();
		
		if (!valid)
			return null;
		
		if (!(session instanceof KMIPSession ) )
			throw new NAEException("Not a KMIP Session");
		
		Connection conn = null;
		try {
			if(Config.s_clusterSynchronizationDelay != 0){
				conn = NAESessionBase.getConnectionForKey(session,keyName.toString());
			}else{
				conn = NAESessionBase.getConnection(session);
			}
		} catch (Exception e) {
			if (conn != null)
				freeKMIPConnection(conn);
			connectionFailed = true;
			if(getLocalInfo()==null)
				throw new NAEException(e);
			else
				return null;
		}

		logger.debug("Send request to NAE Server {}",
				new Object[] { conn.getIPAddress() });
		long requestID = conn.nextRequestID();

		long batchid;
		
		batchid = KMIPRequest.writeAttributeListRequest(conn, requestID, keyName);
		KMIPResponse r = new KMIPResponse();
		ResponseMessage rm = r.getResponseMessage(conn);
		freeKMIPConnection(conn);
		Iterator<ResponseBatchItem> rbIter = rm.getResponseBatchItems().iterator();
		while (rbIter.hasNext()) {
			ResponseBatchItem rbi = rbIter.next();
			String itemBatchId = new String(rbi.getBatchId().getBatchID());
			if (itemBatchId.equals(Long.toString(batchid))) {
				Iterator<?> varIterator = rbi.getResponsePayload().getAllResponsePayload().iterator();
				if (varIterator != null)
				while (varIterator.hasNext()) {
					Object attr = varIterator.next();
					if (attr instanceof AttributeName) {
						AttributeName attributeName = (AttributeName)attr;
						attrs.add(attributeName.getAttributeName().getName());
					}
				}
			}
		}
		return attrs;
	}
	
	public KMIPAttributes getKMIPAttributes() throws NAEException, Exception {
		// Fetches the attribute names, then adds each as its enum value when the name map knows
		// it, or as a plain string otherwise.
		KMIPAttributes attrs = new KMIPAttributes();
		Set<String> attributeNames = listKMIPAttributes();
		HashMap<String, KMIPAttributeNames.KMIPAttribute> map = KMIPAttributes.getAttributeNameMap();

		for (String s : attributeNames) {
			KMIPAttributeNames.KMIPAttribute k = map.get(s);
			if (k != null)
				attrs.add(k);
			else
				attrs.add(s);
		}
		return attrs;
	}
	
	public KMIPAttributes getKMIPAttributes(KMIPAttributes attributes) throws NAEException, Exception {
		// Requests the given attributes and returns them; any batch item with a non-Success status
		// throws, even before its batch id is compared.
		KMIPAttributes kma = new KMIPAttributes();
		
		if (!valid)
			return null;
		
		if (!(session instanceof KMIPSession ) )
			throw new NAEException("Not a KMIP Session");
		
		Connection conn = null;
		try {
			if(Config.s_clusterSynchronizationDelay != 0){
				conn = NAESessionBase.getConnectionForKey(session,keyName.toString());
			}else{
				conn = NAESessionBase.getConnection(session);
			}
		} catch (Exception e) {
			if (conn != null)
				freeKMIPConnection(conn);
			connectionFailed = true;
			if(getLocalInfo()==null)
				throw new NAEException(e);
			else
				return null;
		}

		logger.debug("Send get attribute request to server {}",
				new Object[] { conn.getIPAddress() });
		long requestID = conn.nextRequestID();

		long batchid = KMIPRequest.writeGetAttributesRequest( conn, requestID, keyName.getName(), getObjectType(), attributes.getAttributes() );
		ArrayList<?> answer = new ArrayList<Object>();
		KMIPResponse r = new KMIPResponse();
		ResponseMessage rm = r.getResponseMessage( conn);
		freeKMIPConnection(conn);
		Iterator<?> rbIter = rm.getResponseBatchItems().iterator();
		while (rbIter.hasNext()) {
			ResponseBatchItem rbi = (ResponseBatchItem)rbIter.next();
			KMIPResultStatuses.Statuses rs = rbi.getResultStatus().getResultStatus();
			if (rs != KMIPResultStatuses.Statuses.Success) 
				throw new NAEException(rbi.getResultMessage().getResultMessage());
			String itemBatchId = new String(rbi.getBatchId().getBatchID());
			if (itemBatchId.equals(Long.toString(batchid))) {
				Iterator<?> varIterator = rbi.getResponsePayload().getAllResponsePayload().iterator();
				if (varIterator != null)
					while (varIterator.hasNext()) {
						Object attr = varIterator.next();
						if (attr instanceof Attribute) {
							kma.add((Attribute)attr);
						}
						// A returned identifier is wrapped as a UniqueIdentifier attribute so
						// callers read it like the others, as getUniqueIdentifier does.
						if (attr instanceof UniqueIdentifier) {
							Attribute uid = new Attribute();
							uid.setAttributeName(new AttributeName(KMIPAttributeNames.KMIPAttribute.UniqueIdentifier));
							AttributeValue av = new AttributeValue();
							av.setTextStringVal(((UniqueIdentifier)attr).getUniqueIdentifier());
							uid.setAttributeValue(av);
							kma.add(uid);
						}
					}
			}
		}
		return kma;
	}

	
	
	@SuppressWarnings("unchecked")
	public ArrayList<KMIPDeleteResult> deleteKMIPAttributes(KMIPAttributes attributes) throws NAEException, Exception {
		// Returns one result per attribute in the reply with its item status; unlike the other
		// readers, batch items are not filtered by id.
		ArrayList<KMIPDeleteResult> result = new ArrayList<KMIPDeleteResult>();
		
		if (!valid)
			return null;
		
		if (!(session instanceof KMIPSession ) )
			throw new NAEException("Not a KMIP Session");
		
		Connection conn;
		try {
			if(Config.s_clusterSynchronizationDelay != 0){
				conn = NAESessionBase.getConnectionForKey(session,keyName.toString());
			}else{
				conn = NAESessionBase.getConnection(session);
			}
		} catch (Exception e) {
			connectionFailed = true;
			if(getLocalInfo()==null)
				throw new NAEException(e);
			else
				return null;
		}

		logger.debug("Send delete attribute request to server {}",
				new Object[] { conn.getIPAddress() });
		long requestID = conn.nextRequestID();

		KMIPRequest.writeDeleteAttributesRequest( conn, requestID, keyName.getName(), getObjectType(), attributes );
		
		KMIPResponse r = new KMIPResponse();
		ResponseMessage rm = r.getResponseMessage( conn);
		freeKMIPConnection(conn);
		Iterator<?> rbIter = rm.getResponseBatchItems().iterator();
		while (rbIter.hasNext()) {
			ResponseBatchItem rbi = (ResponseBatchItem)rbIter.next();
			KMIPResultStatuses.Statuses rs = rbi.getResultStatus().getResultStatus();
			if (rs != KMIPResultStatuses.Statuses.Success) 
				throw new NAEException(rbi.getResultMessage().getResultMessage());
			Iterator<?> varIterator = rbi.getResponsePayload().getAllResponsePayload().iterator();
			if (varIterator != null)
				while (varIterator.hasNext()) {
					Object attr = varIterator.next();
					if (attr instanceof Attribute) {
						AttributeName name = ((Attribute)attr).getAttributeName();
						// Non-Success statuses throw above, so every recorded status is Success.
						result.add(new KMIPDeleteResult(name.toString(), rs));
					}
				}
			}
		return result;
	}

	public void modifyKMIPAttributes(KMIPAttributes attributes) throws NAEException, Exception {
		// An invalid key gets the same "Not a KMIP Session" error as a non-KMIP session.
		if (!valid || !(session instanceof KMIPSession ) )
			throw new NAEException("Not a KMIP Session");
		
		Connection conn;
		try {
			if(Config.s_clusterSynchronizationDelay != 0){
				conn = NAESessionBase.getConnectionForKey(session,keyName.toString());
			}else{
				conn = NAESessionBase.getConnection(session);
			}
		} catch (Exception e) {
			connectionFailed = true;
			if(getLocalInfo()==null)
				throw new NAEException(e);
			else
				return;
		}

		logger.debug("Send modify attribute request to server {}",
				new Object[] { conn.getIPAddress() });
		long requestID = conn.nextRequestID();

		KMIPRequest.writeModifyAttributesRequest( conn, requestID, keyName.getName(), getObjectType(), attributes );
		
		KMIPResponse r = new KMIPResponse();
		ResponseMessage rm = r.getResponseMessage( conn);
		freeKMIPConnection(conn);
		// Only result statuses are checked; response payloads are not read.
		Iterator<?> rbIter = rm.getResponseBatchItems().iterator();
		while (rbIter.hasNext()) {
			ResponseBatchItem rbi = (ResponseBatchItem)rbIter.next();
			KMIPResultStatuses.Statuses rs = rbi.getResultStatus().getResultStatus();
			if (rs != KMIPResultStatuses.Statuses.Success) 
				throw new NAEException(rbi.getResultMessage().getResultMessage());
		}
		return;
	}
	
	/**
	 * Forces a reload from the server even when info is already loaded.
	 */
	void resetInfo() {
		logger.debug("resetInfo");
		infoLoaded = false;
		refreshInfo();
	}

	/**
	 * Same flow as modifyKMIPAttributes, sending an add request instead.
	 */
	public void addKMIPAttributes(KMIPAttributes attributes) throws NAEException, Exception {
		if (!valid || !(session instanceof KMIPSession ) )
			throw new NAEException("Not a KMIP Session");
		
		Connection conn;
		try {
			if(Config.s_clusterSynchronizationDelay != 0){
				conn = NAESessionBase.getConnectionForKey(session,keyName.toString());
			}else{
				conn = NAESessionBase.getConnection(session);
			}
		} catch (Exception e) {
			connectionFailed = true;
			if(getLocalInfo()==null)
				throw new NAEException(e);
			else
				return;
		}

		logger.debug("Send add attribute request to server {}",
				new Object[] { conn.getIPAddress() });
		long requestID = conn.nextRequestID();

		KMIPRequest.writeAddAttributesRequest( conn, requestID, keyName.getName(), getObjectType(), attributes );
		
		KMIPResponse r = new KMIPResponse();
		ResponseMessage rm = r.getResponseMessage( conn);
		freeKMIPConnection(conn);
		Iterator<?> rbIter = rm.getResponseBatchItems().iterator();
		while (rbIter.hasNext()) {
			ResponseBatchItem rbi = (ResponseBatchItem) rbIter.next();
			KMIPResultStatuses.Statuses rs = rbi.getResultStatus().getResultStatus();
			if (rs != KMIPResultStatuses.Statuses.Success) 
				throw new NAEException(rbi.getResultMessage().getResultMessage());
		}
		return;
	}

	/**
	 * Releases a connection to the session without the close flag, wrapping an I/O failure; it is
	 * used for XML connections as well as KMIP ones.
	 */
	protected void freeKMIPConnection(Connection conn) throws NAEException {
		try {
			NAESessionBase.freeConnectionImpl(session, conn, false);
		}
		catch (IOException e) {
			throw new NAEException(e);
		}
	}
	
	/**
	 * Returns the cached KMIP identifier, or looks it up by name once and keeps it; a failed
	 * lookup status throws, and no matching item returns null.
	 */
	public String getUID() throws NAEException, Exception {
		
		if (!valid)
			return null;
		
		if (!(session instanceof KMIPSession ) )
			throw new NAEException("Not a KMIP Session");
		
		if (uniqueIdentifier == null) {
			Connection conn;
			try {
				if(Config.s_clusterSynchronizationDelay != 0){
					conn = NAESessionBase.getConnectionForKey(session,keyName.toString());
				}else{
					conn = NAESessionBase.getConnection(session);
				}
			} catch (Exception e) {
				connectionFailed = true;
				if(getLocalInfo()==null)
					throw new NAEException(e);
				else
					return null;
			}

			logger.debug("Send request to NAE Server {}",
					new Object[] { conn.getIPAddress() });
			long requestID = conn.nextRequestID();
			long batchid = KMIPRequest.writeOldLocateRequest( conn, requestID, keyName);
			
			KMIPResponse r = new KMIPResponse();
			ResponseMessage rm = r.getResponseMessage(conn);
			freeKMIPConnection(conn);
			Iterator<?> rbIter = rm.getResponseBatchItems().iterator();
			while (rbIter.hasNext()) {
				ResponseBatchItem rbi = (ResponseBatchItem) rbIter.next();
				String itemBatchId = new String(rbi.getBatchId().getBatchID());
				if (itemBatchId.equals(Long.toString(batchid))) {
					KMIPResultStatuses.Statuses rs = rbi.getResultStatus().getResultStatus();
					if (rs != KMIPResultStatuses.Statuses.Success) 
						throw new NAEException("Could not retrieve UID for key");
					Iterator<?> varIterator = rbi.getResponsePayload().getAllResponsePayload().iterator();
					if (varIterator != null)
						while (varIterator.hasNext()) {
							Object attr = varIterator.next();
							if (attr instanceof UniqueIdentifier) {
								uniqueIdentifier = (UniqueIdentifier)attr;
								break;
							}
						}
				}
			}
		}
		if (uniqueIdentifier == null)
			return null;
		return uniqueIdentifier.getUniqueIdentifier();
	}
	
	/**
	 * Alternative lookup through the UniqueIdentifier attribute; errors are only logged, leaving
	 * the field unchanged.
	 */
	protected void getUniqueIdentifier() {
		KMIPAttributes getAttributes = new KMIPAttributes();
		getAttributes.add(KMIPAttributeNames.KMIPAttribute.UniqueIdentifier);
		try {
			KMIPAttributes got = getKMIPAttributes(getAttributes);
			uniqueIdentifier =  new UniqueIdentifier( got.getUniqueIdentifier());
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}
	
	public String revoke(KMIPRevocationReasons reason  ) throws Exception {
		return revoke( reason, null,null);
	}
	
	public String revoke(KMIPRevocationReasons reason, Calendar compromiseDate ) throws Exception {
		return revoke( reason, compromiseDate, null);
	}
	
	/**
	 * Key or CA compromise reasons require a compromise date. The revoke is sent for the
	 * identifier from getUID, and an identifier in the reply replaces the cached one.
	 */
	public String revoke(KMIPRevocationReasons reason, Calendar compromiseDate,String revocationMessage ) throws Exception {
		if (reason == KMIPRevocationReasons.KeyCompromise || reason == KMIPRevocationReasons.CACompromise) {
			if (compromiseDate == null)
				throw new NAEException("Must specify compromise date for reason " +reason.toString() );
		}
		
		// getUID runs before the session check, so for a non-KMIP session it is getUID that
		// throws.
		String uid = getUID();
		
		if (!(session instanceof KMIPSession ) )
			throw new NAEException("Not a KMIP Session");

		Connection conn;
		try {
			if(Config.s_clusterSynchronizationDelay != 0){
				conn = NAESessionBase.getConnectionForKey(session,keyName.toString());
			}else{
				conn = NAESessionBase.getConnection(session);
			}
		} catch (Exception e) {
			throw new NAEException(e);
		}

		logger.debug("Send revoke request to server {}",
				new Object[] { conn.getIPAddress() });
		long requestID = conn.nextRequestID();

		KMIPRequest.writeRevokeRequest( conn, requestID, uid, reason, compromiseDate, revocationMessage );
		
		KMIPResponse r = new KMIPResponse();
		ResponseMessage rm = r.getResponseMessage( conn);
		freeKMIPConnection(conn);
		Iterator<?> rbIter = rm.getResponseBatchItems().iterator();
		while (rbIter.hasNext()) {
			ResponseBatchItem rbi = (ResponseBatchItem) rbIter.next();
			String itemBatchId = new String(rbi.getBatchId().getBatchID());
			if (itemBatchId.equals(Long.toString(requestID))) {
				KMIPResultStatuses.Statuses rs = rbi.getResultStatus().getResultStatus();
				if (rs != KMIPResultStatuses.Statuses.Success) 
					throw new NAEException("Could not revoke: " + rbi.getResultMessage().getResultMessage());
				Iterator<?> varIterator = rbi.getResponsePayload().getAllResponsePayload().iterator();
				if (varIterator != null)
					while (varIterator.hasNext()) {
						Object attr = varIterator.next();
						if (attr instanceof UniqueIdentifier) {
							uniqueIdentifier = (UniqueIdentifier)attr;
							break;
						}
					}
			}
		}
		if (uniqueIdentifier == null)
			return null;
		return uniqueIdentifier.getUniqueIdentifier();
	}
	
	public String activate() 	throws Exception {
		// Same flow as revoke, sending an activate request with no reason checks.
		String uid = getUID();
		
		if (!(session instanceof KMIPSession ) )
			throw new NAEException("Not a KMIP Session");

		Connection conn;
		try {
			if(Config.s_clusterSynchronizationDelay != 0){
				conn = NAESessionBase.getConnectionForKey(session,keyName.toString());
			}else{
				conn = NAESessionBase.getConnection(session);
			}
		} catch (Exception e) {
			throw new NAEException(e);
		}

		logger.debug("Send activate request to server {}",
				new Object[] { conn.getIPAddress() });
		long requestID = conn.nextRequestID();

		KMIPRequest.writeActivateRequest( conn, requestID, uid );
		
		KMIPResponse r = new KMIPResponse();
		ResponseMessage rm = r.getResponseMessage( conn);
		freeKMIPConnection(conn);
		Iterator<?> rbIter = rm.getResponseBatchItems().iterator();
		while (rbIter.hasNext()) {
			ResponseBatchItem rbi = (ResponseBatchItem) rbIter.next();
			String itemBatchId = new String(rbi.getBatchId().getBatchID());
			if (itemBatchId.equals(Long.toString(requestID))) {
				KMIPResultStatuses.Statuses rs = rbi.getResultStatus().getResultStatus();
				if (rs != KMIPResultStatuses.Statuses.Success) 
					throw new NAEException("Could not activate: " + rbi.getResultMessage().getResultMessage());
				Iterator<?> varIterator = rbi.getResponsePayload().getAllResponsePayload().iterator();
				if (varIterator != null)
					while (varIterator.hasNext()) {
						Object attr = varIterator.next();
						if (attr instanceof UniqueIdentifier) {
							uniqueIdentifier = (UniqueIdentifier)attr;
							break;
						}
					}
			}
		}
		// When the reply carries no identifier, the cached one is returned, since the field is
		// replaced only on a match.
		if (uniqueIdentifier == null)
			return null;
		return uniqueIdentifier.getUniqueIdentifier();
	}
	
	/**
	 * With a nonzero cluster synchronization delay, records which device IP served this key name
	 * in the given session, or in the provider's default session when none is given; otherwise
	 * does nothing. Failures are wrapped in NAEException.
	 */
	public static void stickyKey(Connection conn, NAESessionInterface session, String keyName) throws NAEException {
			try {
				if(Config.s_clusterSynchronizationDelay != 0){
					if(session ==null)
						DalberexProvider.getDefaultSession().recordKeytoDeviceIPMapping(keyName,conn.getIPAddress());
					else
						session.recordKeytoDeviceIPMapping(keyName,conn.getIPAddress());
				}
			}
			catch (Exception e) {
				throw new NAEException(e);
			}
	}
	
	/**
	 * @return List<NAEExtension>
	 */
	public List<NAEExtension> getPolicies() {
		// Policies from the last refreshInfo or copyKeyInfo; null until one of them runs.
		return policies;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
		
	}
	
	/**
	 * Stores export data in the session's local key cache, noting whether it covers all versions.
	 */
	protected void setCacheKeyData(NAEKey naeKey, KeyExportData[] keyData, boolean allVersion) {
		session.cacheLocalKey(naeKey, keyData, allVersion);
	}
	
	/**
	 * Applies export policy only when key caching is on for this key's kind. When the enforcer
	 * knows a policy for this key and the key is not its policy owner, the export check runs; a
	 * RuntimeException from it stops the export in the callers.
	 */
	protected void policyExportEnforcer() {

		logger.debug("Policy export enforcer called ");
		if (!isCachingEnabled())
			return;
		
		// Loading all-version info also refreshes policyOwner and the policies used below.
		getKeyInfoData(true);
		NAEPolicyEnforcer policyEnforcer = AbstractNAECipher.getNAEPolicyEnforcer();
			if (policyEnforcer.isPolicyExist(this)) {
			if (isPolicyOwner()) {
				logger.debug("policy owner has no restriction");
				return;
			}

			String name = getName();
				// Policies are handed to the enforcer only when it has no export data for this
				// name yet.
				if (!policyEnforcer.hasInfo(name, "PolicyExport")) {
				policyEnforcer.setData(name, getPolicies());
			}
			policyEnforcer.policyOperation(name, "PolicyExport", false);
		}
	}

	// return if current key is policy owner.
	
	public boolean isPolicyOwner() {
		return policyOwner;
	}
	
	/**
	 * Reads usage counters for this key; read timeouts and I/O read errors retry on a new
	 * connection, while connection or write failures return quietly and leave the counters
	 * unchanged.
	 */
	public synchronized void refreshKeyUsageInfo() {
		Connection conn = null;
		String message = null;
		int count = 0;
		int numberOfRetry = getRetryCount();
		// retry across the IPs configured for load balancing
		while(numberOfRetry-- > 0) {
			try {
				if(Config.s_clusterSynchronizationDelay != 0){
					conn = NAESessionBase.getConnectionForKey(session,keyName.toString());
				}else{
					conn = NAESessionBase.getConnection(session);
		}
			} catch (Exception e) {
				message = e.getMessage();
				logger.error("Cannot get connection for key usage refresh {}", e);
				// Returns without throwing, so callers keep seeing the previous counters.
				return;
			}
			logger.debug("Send request to NAE Server {}",new Object[] { conn.getIPAddress() });
			long requestID = conn.nextRequestID();

			try {
				XMLRequest.writeKeyUsageRequest( conn, requestID, keyName );
			} catch (IOException e) {
				message = e.getMessage();
				logger.error("Cannot write key usage request {}", e);
				conn.close();
				try {
					NAESessionBase.freeConnectionImpl(session, conn, true);
				} catch (IOException e1) {
					logger.error("Error in key usage ", e);
				}
				return;
			}
	
			KeyUsageResponseProcessor processor;
			try {
				processor = new KeyUsageResponseProcessor();
				processor.processResponse(conn, Long.toString(requestID));
			}
			catch (SocketTimeoutException e) {
				message = e.getMessage();
				conn.close();
				try {
					NAESessionBase.freeConnectionImpl(session, conn, true);
				}catch (IOException e1) {
					logger.error("got io exception while freeing the connection", e1);
				}
				logger.error("read time out in refreshing key usage info: ", e);
				continue;
			}
			catch (IOException e) {
				message = e.getMessage();
				logger.error("Cannot write key usage request {}", e);
				conn.close();
				try {
					NAESessionBase.freeConnectionImpl(session, conn, true);
				} catch (IOException e1) {
					logger.error("Error in key usage ", e);
				}
				continue;
			}
			catch (Exception e) {
				message = e.getMessage();
				e.printStackTrace();
				conn.close();
				try {
					NAESessionBase.freeConnectionImpl(session, conn, true);
				} catch (IOException e1) {
					logger.error("Error in key usage ", e); 
				}
				// Any other read error stops retrying with count still 0, so the check below
				// throws with its message.
				break;
			}
			freeKMIPConnection(conn);
			// update info here as per key usage
			numExport = processor.numExport;

			numEncrypt = processor.numEncrypt;

			numDecrypt = processor.numDecrypt;
			count++;
			break;
		}
		if (count == 0)
			throw new NAEException(message);

	}

	public int getNumExport() {
		return numExport;
	}

	public int getNumEncrypt() {
		return numEncrypt;
	}

	public int getNumDecrypt() {
		return numDecrypt;
	}
	
	public boolean isCachingEnabled() {
		// Symmetric keys follow Config.s_keyCacheEnabled and asymmetric keys
		// Config.a_keyCacheEnabled; either of the two enabled values turns caching on.
		if ( (isSymmetric() &&
				(Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED ||
				 Config.s_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK)) ||
			 (!isSymmetric() &&
				(Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED ||
				 Config.a_keyCacheEnabled == Config.KEY_CACHE_ENABLED_TCP_OK)) ) {
			return true;
		}
		else
			return false;
	}

	public boolean isGenericRequest() {
		return genericRequest;
	}

	/**
	 * The constructor sets this false for names with an explicit version; true makes the key
	 * follow the active version.
	 */
	public void setGenericRequest(boolean isGenericRequest) {
		this.genericRequest  = isGenericRequest;
	}

}
