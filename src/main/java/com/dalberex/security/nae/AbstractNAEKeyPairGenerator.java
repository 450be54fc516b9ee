/*
 * Implements a JCE key pair generator whose keys are created on a remote key server, not locally.
 * initialize copies the key name, length, session, flags, permissions and attributes from an
 * NAEParameterSpec into fields. generateKeyPair takes a connection, sends a KMIP or an XML key
 * generation request depending on the session type, checks the reply, and releases the connection.
 * It returns handles that carry only names and the session. Each generateKeyPair call uses up the
 * initialization, so initialize must come before every call.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.kmip.api.ObjectType;
import com.dalberex.internal.kmip.api.ResponseBatchItem;
import com.dalberex.internal.kmip.api.ResponseMessage;
import com.dalberex.internal.session.Connection;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class represents a base class for key pair generators.
 */
public class AbstractNAEKeyPairGenerator extends KeyPairGeneratorSpi {

	private static final Logger logger = LogManager
	.getLogger(AbstractNAEKeyPairGenerator.class);
	/**
	 * These settings are copied in by initialize and remain set after generateKeyPair; only the
	 * initialized flag is reset.
	 */
	private KeyName keyDescriptor = null;
	private int keyLength = -1;
	private NAESessionInterface session = null;
	private boolean exportable, deletable, initialized = false;
	boolean versioned = false;
	private AlgorithmElement algorithm;
	private KeyPermissions keyPermissions;
	private NAEPermission[] permissions;
	private CustomAttributes attributes = null;
	KMIPAttributes kmipAttributesPublic;
	KMIPAttributes kmipAttributesPrivate;

	AbstractNAEKeyPairGenerator(final String name) {
		logger.entry();
		this.algorithm = new AlgorithmElement(name);
		logger.exit();
	}

	@Override
	public synchronized void initialize(final AlgorithmParameterSpec params,
			final SecureRandom random) throws InvalidAlgorithmParameterException {
		logger.entry();
		// The SecureRandom is ignored. Any spec that is not an NAEParameterSpec, including null,
		// is rejected.
		if (!(params instanceof NAEParameterSpec)) {
			logger.error("An instance of NAEParameterSpec expected");
			throw new InvalidAlgorithmParameterException(
			"An instance of NAEParameterSpec expected");
		}
		final NAEParameterSpec naeparams = (NAEParameterSpec) params;
		this.keyDescriptor = naeparams.keyName;
		this.keyLength = naeparams.keyLength;
		this.session = naeparams.session;
		this.deletable = naeparams.deletable;
		this.exportable = naeparams.exportable;
		this.versioned = naeparams.versioned;
		this.attributes = naeparams.attributes;
		this.kmipAttributesPublic = naeparams.kmipAttributes;
		this.kmipAttributesPrivate = naeparams.kmipExtraAttributes;
		// Permissions are kept in two forms: a KeyPermissions for the XML request and a copy of
		// the raw array for the KMIP request. The copy means later changes to the caller's array
		// have no effect here. If the permissions are null, both fields keep their previous
		// values.
		if(naeparams.permissions != null) {
			this.keyPermissions = new KeyPermissions(naeparams.permissions);
		}
		if(naeparams.permissions != null) {
			this.permissions = new NAEPermission[naeparams.permissions.length];
			System.arraycopy(naeparams.permissions, 0, permissions, 0, naeparams.permissions.length);
		}
		this.initialized = true;
		logger.exit();
	}

	/**
	 * This method is not supported.
	 */
	@Override
	public void initialize(final int keySize, final SecureRandom rand) {
		logger.error("This method is not supported. ");
		throw new UnsupportedOperationException(
				"This method is not supported. "
				+ "Call KeyPairGenerator.initialize(NAEParameterSpec) "
				+ "to set the key name and other key params before "
				+ "generating the key pair");

	}

	@Override
	public synchronized KeyPair generateKeyPair() {
		logger.entry();
		if (!this.initialized) {
			logger.error("The key pair generator should be initalized");
			throw new IllegalStateException(
			"The key pair generator should "
			+ "be initialized using  "
			+ "initialize(NAEParameterSpec) "
			+ "before " + "each "
			+ " invocation of generateKeyPair()");
		}
		// The flag is cleared before any network work, so even a failed generation needs a new
		// initialize call before a retry.
		this.initialized = false;
		Connection conn;
		try {
			conn = NAESessionBase.getConnection(this.session);

		} catch (final Exception e) {
			logger.error("Cannot get connection. {}", e);
			throw new NAEException(e);
		}

		logger.debug("Send request to NAE Server {}", conn.getIPAddress());
		// The same request ID goes into the request and, on the XML path, to the response
		// processor so it can match the reply.
		final long requestID = conn.nextRequestID();		
		try {
			if (this.session instanceof KMIPSession) {
				Integer usageMask=null;
				KMIPRequest.writeKeyPairGenRequest(conn, requestID, this.keyDescriptor, ObjectType.ObjectTypes.SymmetricKey, this.keyLength,this.permissions, this.algorithm, this.kmipAttributesPublic, this.kmipAttributesPrivate);
			} else {
				XMLRequest.writeKeyGenRequest(conn, requestID,this.keyDescriptor, this.keyLength, this.algorithm, this.keyPermissions,
						this.exportable, this.deletable, this.versioned, this.attributes, conn.getVersionString(), conn.getVersionPerRequest());
			}
		} catch (final IOException e) {
			// After a write failure the connection is closed and freed with the true flag, and the
			// IOException is wrapped in NAEException. Errors while freeing the connection are
			// ignored, so the caller sees the original error.
			conn.close();

			logger.error("Could not write key gen request {}", e);
			try {
				NAESessionBase.freeConnectionImpl(this.session, conn, true);
			} catch (final IOException e1) {
				// ignore
			}
			throw new NAEException("Could not write key gen request", e);
		}
		try {
			if (this.session instanceof KMIPSession) {
				final KMIPResponse kmipResponse = new KMIPResponse();
				ResponseMessage responseMessage = kmipResponse.getResponseMessage(conn);
				// Every batch item must report Success. The first item that does not aborts with
				// its result message, which the catch below wraps and rethrows after closing the
				// connection.
				for(ResponseBatchItem responseBatchItem : responseMessage.getResponseBatchItems()) {
					KMIPResultStatuses.Statuses resultStatus = responseBatchItem.getResultStatus().getResultStatus();
					if(resultStatus!=KMIPResultStatuses.Statuses.Success) {
						throw new NAEException(responseBatchItem.getResultMessage().getResultMessage());
					}
				}
			} else {
				final KeyGenResponseProcessor processor = new KeyGenResponseProcessor();
				processor.processResponse(conn, Long.toString(requestID));
				logger.info(
						"[{}] [-] [{}] [{}] [op={}] [{}] {}", 
						new Object[] {
								conn.getLogString(),
								(this.session != null)?this.session.getUser():"",
										Long.valueOf(requestID), "KeyGen",
										this.keyDescriptor.getName(), "Success" });
			}
		} catch (final Exception e) {
			conn.close();

			logger.error("Could not process key gen response. {}", e);
			try {
				NAESessionBase.freeConnectionImpl(this.session, conn, true);
			} catch (final IOException e1) {
				//  ignore
			}
			throw new NAEException("Could not process key gen response", e);
		}

		try {
			// With a nonzero cluster synchronization delay, the new key name is recorded against
			// the address of the server that created it. The default session is used if none was
			// given. A failure here is only logged.
			if (Config.s_clusterSynchronizationDelay != 0) {
				if (this.session == null) {
					this.session = DalberexProvider.getDefaultSession();
				}
				this.session.recordKeytoDeviceIPMapping(this.keyDescriptor.getName(),
						conn.getIPAddress());
			}
		} catch (final Exception e) {
			logger.error("Could not save sticky key.");
		}

		try {
			// The connection is freed with false only on the success path.
			NAESessionBase.freeConnectionImpl(this.session, conn, false);
		} catch (final IOException e) {
			//  ignore
		}
		// For a key name K, the handles are named K plus the configured public suffix and K plus
		// the configured private suffix.
		final NAEPublicKey publicKey = new NAEPublicKey(this.keyDescriptor
				.getName()
				+ Config.s_publicKeyGenSuffix, this.session);
		final NAEPrivateKey privateKey = new NAEPrivateKey(this.keyDescriptor
				.getName()
				+ Config.s_privateKeyGenSuffix, this.session);
		final KeyPair toReturn = new KeyPair(publicKey, privateKey);
		logger.exit(toReturn);
		return toReturn;
	}
}
