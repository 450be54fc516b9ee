/*
 * Reads one KMIP response message from a session connection and turns it into results for the
 * caller. getResponseMessage is the shared entry point: it refuses batching sessions, reads the
 * TTLV header to size the whole message, then reads and decodes it and returns the first decoded
 * object as a ResponseMessage. The process and check methods walk its batch items, stop on a
 * non-success status, and pull key attributes, key bytes or unique identifiers out of the
 * payloads. Every failure reaches the caller as an NAEException, usually wrapping the underlying
 * cause.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.kmip.api.Certificate;
import com.dalberex.internal.kmip.api.KeyBlock;
import com.dalberex.internal.kmip.api.ManagedObject;
import com.dalberex.internal.kmip.api.ResponseBatchItem;
import com.dalberex.internal.kmip.api.ResponseMessage;
import com.dalberex.internal.kmip.api.UniqueIdentifier;
import com.dalberex.internal.session.Connection;
import com.dalberex.internal.ttlv.TTLVInputStream;
import com.dalberex.internal.ttlv.TTLVUtil;
import com.dalberex.internal.ttlv.decoder.KMIPDecoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * KMIP Response class for decoding the response
 *
 *
 */

public class KMIPResponse {
    private static final Logger logger = LogManager.getLogger(KMIPResponse.class);
	
    /**
     * Method extracts and flags errors for the Secret Key Response.  We aren't really getting anything back from this request
     * so we aren't really extracting anything.
     * @param conn
     * @param requestID
     * @throws NAEException
     */
    public void processSecretKeyResponse(Connection conn, long requestID) throws NAEException{
        
        // In a batching session, getResponseMessage throws an NAEException whose message is
        // exactly "batching session". The catch below matches that text and returns quietly. Any
        // other NAEException, including the non-success one thrown here, is rewrapped.
        try {

			ResponseMessage responseMessage = getResponseMessage(conn);

			ArrayList<ResponseBatchItem> rbis = responseMessage.getResponseBatchItems();
			// Only the first batch item's status is checked; any further items are ignored.
			ResponseBatchItem rbi = rbis.get(0);
			logger.debug(rbi.getResultStatus().getResultStatus().getPrintName());
			if (rbi.getResultStatus().getResultStatus() != KMIPResultStatuses.Statuses.Success){
			    logger.error(rbi.getResultMessage().getResultMessage());
			    throw new NAEException(rbi.getResultStatus().getResultStatus().getPrintName() +": "+ rbi.getResultMessage().getResultMessage());
			}      

        }
        catch (NAEException nae){
            // This match depends on the literal text thrown by getResponseMessage, so changing
            // either string breaks it.
            if (nae.getMessage().equals("batching session")){
               // response digested on return
            }
            else{
                throw new NAEException("Exception processing Secret Key KMIP response", nae);
            }
        }
        catch (Exception e){
            throw new NAEException("Exception processing Secret Key KMIP response", e);
       }	
    }
    
    
    /**
     * Method used to extract key info
     * @param conn
     * @param key
     * @throws NAEException
     */
    @SuppressWarnings("rawtypes")
    public void processGetKeyInfoResponse(Connection conn, NAEKey key) throws NAEException{
        try {
            ResponseMessage responseMessage = getResponseMessage(conn);
            ArrayList<ResponseBatchItem> rbis = responseMessage.getResponseBatchItems();
                
            // Items are checked in order, and the first non-success status throws, so the payloads
            // of later items are never read.
            for (ResponseBatchItem rbi : rbis) {
                logger.debug("KMIP Batch id: {}",  TTLVUtil.toHexString(rbi.getBatchId().getBatchID()));
                logger.debug("Status: {}",  rbi.getResultStatus().getResultStatus().getPrintName());
                if (rbi.getResultStatus().getResultStatus() != KMIPResultStatuses.Statuses.Success){
                    logger.debug(rbi.getResultMessage().getResultMessage());
                    throw new NAEException(rbi.getResultMessage().getResultMessage());
                }
                
                // Every ManagedObject found overwrites the key's algorithms, size and format, so
                // when there are several the last one wins. Other payload objects, such as
                // identifiers, are skipped.
                for (Iterator ie = rbi.getResponsePayload().getAllResponsePayload().iterator(); ie.hasNext();){
                    Object o = ie.next();
                    if (o instanceof ManagedObject){
                        ManagedObject mo = (ManagedObject)o;
                        KeyBlock kb = mo.getKeyBlock();
                        key.algorithms = new String[1];
                        key.algorithms[0] = kb.getCryptographicAlgorithm().getCryptographicAlgorithm().getPrintName();
                        key.keySize = kb.getCryptographicLength().getCryptographicLength();
                        key.format = kb.getKeyFormat().getKeyFormatType().getPrintName();
                    } 
                }
            }             
        }
        catch (Exception e){
            throw new NAEException("Exception processing Get key material KMIP response", e);
        } 
    }
    
    /**
     * processes the keyID response from the server
     * @param conn
     * @return key material from getKeyResponse
     * @throws NAEException
     */
    public byte[] processGetKeyResponse(Connection conn) throws NAEException{
        // Remains null when no batch item carries a ManagedObject, and the caller then gets null
        // rather than an exception.
        byte[] keyStuff = null;
        try {
            ResponseMessage responseMessage = getResponseMessage(conn);
            ArrayList<ResponseBatchItem> rbis = responseMessage.getResponseBatchItems();
            for (ResponseBatchItem rbi : rbis) {
                logger.debug("KMIP Batch id: {}",  TTLVUtil.toHexString(rbi.getBatchId().getBatchID()));
                logger.debug("Status: {}",  rbi.getResultStatus().getResultStatus().getPrintName());
                if (rbi.getResultStatus().getResultStatus() != KMIPResultStatuses.Statuses.Success){
                    logger.debug(rbi.getResultMessage().getResultMessage());
                    throw new NAEException(rbi.getResultMessage().getResultMessage());
                }
                
                for (Iterator<?> ie = rbi.getResponsePayload().getAllResponsePayload().iterator(); ie.hasNext();){
                    Object o = ie.next();
                    if (o instanceof ManagedObject){
                        // When there are several managed objects, the material of the last one is
                        // returned.
                        keyStuff = extractKeyMaterial((ManagedObject)o);
                        logger.debug("Retrieved key material: {} bytes", keyStuff.length);
                    }
                }
            }  
        }
        catch (Exception e){
            throw new NAEException("Exception processing Get key material KMIP response", e);
        } 
        return keyStuff;
    }
    
    /**
     * Method reads the KMIP response and returns the Response message
     * @param conn
     * @return response message
     * @throws NAEException
     */
    public ResponseMessage getResponseMessage(Connection conn) throws NAEException{
        
        // Checked before reading, so nothing is consumed from the stream in a batching session.
        // This NAEException is thrown outside the try, so it reaches the caller unwrapped.
        if (KMIPBatch.isBatchingSession(conn)){
            throw new NAEException("batching session");
        }
        
        try {

            
            KMIPDecoder decoder = new KMIPDecoder(false);
            BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
            // In KMIP TTLV, the header is 8 bytes: a 3-byte tag, a 1-byte type and a 4-byte
            // length. That is well within the 24-byte mark limit, so reset rewinds to the first
            // byte of the message.
            in.mark(24);  // the TTLV header is read ahead and then re-read with the message
            int len;
            TTLVInputStream ttlv = new TTLVInputStream(in);

            ttlv.readTag();
            ttlv.readType();
            len = ttlv.readLength();
            in.reset();
            // The upper bound keeps len + 8 from overflowing int. This exception, like any other
            // thrown in the try, is rewrapped by the catch as the cause of "Exception processing
            // KMIP response".
            if (len < 0 || len > Integer.MAX_VALUE - 8){
                logger.error("Invalid KMIP response length {}", len);
                throw new NAEException("Invalid KMIP response length");
            }
    
            // The length field counts only the value, so the 8 header bytes are added back. For
            // example, a length of 120 gives a 128-byte buffer that holds the full message.
            byte[] maxInputBuffer = new byte[len + 8];
    
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // readNBytes blocks until the buffer is full or the stream ends. Only the bytes
            // actually read are kept, so a short stream hands the decoder a truncated message.
            int size = in.readNBytes(maxInputBuffer, 0, maxInputBuffer.length);
            baos.write(maxInputBuffer, 0, size);
    
            byte[] responseBytes = baos.toByteArray();
    
            logger.debug("KMIP response: {} bytes", responseBytes.length);
    
            ArrayList<Object> rm = decoder.decode(responseBytes);
            // An empty decode result is treated as no response; otherwise the first element is
            // taken as the ResponseMessage.
            if (rm.size() == 0){
                logger.error("Null KMIP response");
                throw new NAEException("Null KMIP response");
            }
            return (ResponseMessage) rm.get(0);
        }
        catch (Exception e){
            throw new NAEException("Exception processing KMIP response", e);
        }
    }
    
    
	/**
	 * Throws on the first failed item, naming its status, batch id and result message. For
	 * successful items it only logs the operation and the unique identifier.
	 */
	protected void checkAllBatchResults(ResponseMessage responseMessage) throws NAEException{
		
		ArrayList<ResponseBatchItem> rbis = responseMessage.getResponseBatchItems();
		for (ResponseBatchItem rbi : rbis) {
		    
		    logger.debug(rbi.getResultStatus().getResultStatus().getPrintName());
			if (rbi.getResultStatus().getResultStatus() != KMIPResultStatuses.Statuses.Success){
			    // The batch id bytes are turned into text with the platform default charset.
			    logger.error("KMIP Batch ID {} {}", new String(rbi.getBatchId().getBatchID()), rbi.getResultMessage().getResultMessage());
				throw new NAEException(rbi.getResultStatus().getResultStatus().getPrintName()+"IN KMIP Batch ID "+ new String(rbi.getBatchId().getBatchID()) +": " + rbi.getResultMessage().getResultMessage());
			}
			logger.debug("KMIP Operation succeeded for Operation {} for key id {}", rbi.getOperation().getOperationType().getPrintName(), extractUniqueId(rbi));
		}
	}
	
	/**
	 * Returns the unique identifiers of the items that succeeded, and skips failed items without
	 * error. An item with no UniqueIdentifier contributes the placeholder text from
	 * extractUniqueId, and all such items collapse into a single set entry.
	 */
	protected Set<String> checkAllDeleteResults(ResponseMessage responseMessage) throws NAEException{
		Set<String> allDeleted = new HashSet<String>();
		ArrayList<ResponseBatchItem> rbis = responseMessage.getResponseBatchItems();
		for (ResponseBatchItem rbi : rbis) {
		    
			logger.debug(rbi.getResultStatus().getResultStatus().getPrintName());
			
			if (rbi.getResultStatus().getResultStatus() == KMIPResultStatuses.Statuses.Success){
				allDeleted.add(extractUniqueId(rbi));
			}
		}
		
		return allDeleted;
	}
	
	/**
	 * Returns the first UniqueIdentifier in the payload, or a fixed placeholder string when there
	 * is none, so this never returns null.
	 */
	private String extractUniqueId(ResponseBatchItem rbi){
		for (Iterator<?> ie = rbi.getResponsePayload().getAllResponsePayload().iterator(); ie.hasNext();){
			Object o = ie.next();
			if ( o instanceof UniqueIdentifier){
				return((UniqueIdentifier)o).getUniqueIdentifier();
			}
		}
		return "unkown unique ID";
	}
	
	/**
	 * Returns a fresh copy of the certificate value for a Certificate, or of the key block's key
	 * material otherwise, so changes to the result leave the decoded object untouched.
	 */
	private byte[] extractKeyMaterial(ManagedObject managedObject){
		byte[] km;
		int kmLength;
		if ( managedObject instanceof Certificate)
		{
			Certificate cert = (Certificate)managedObject;
			int cmLength = cert.getCertificateValue().certificateValue.length;
			km = new byte[cmLength];
			System.arraycopy(cert.getCertificateValue().certificateValue, 0, km, 0, cmLength);
		}
		else
		{
			kmLength = managedObject.getKeyBlock().getKeyValue().getKeyMaterial().getKeyMaterial().length;
			km = new byte[kmLength];
			System.arraycopy(managedObject.getKeyBlock().getKeyValue().getKeyMaterial().getKeyMaterial(), 0, km, 0, kmLength);
		}
		return km;
	}

}
