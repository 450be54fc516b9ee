/*
 * Represents a certificate stored on a remote key server by name and presents it as a standard
 * X509Certificate. Most operations follow the same cycle: get a connection from NAESessionBase,
 * take a request id, write an XML or KMIP request, read the matching response, and free the
 * connection. On an error the connection is closed and freed as failed instead. Server-side
 * metadata is fetched lazily by refreshInfo into fields guarded by the valid and infoLoaded flags.
 * The X509Certificate overrides lazily download and parse the certificate bytes into parsedCert
 * and delegate to it. A KMIPSession chooses the KMIP protocol over XML, and a nonzero
 * Config.s_clusterSynchronizationDelay makes connections follow a per-name device mapping that
 * import records and delete removes.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.kmip.api.Attribute;
import com.dalberex.internal.kmip.api.AttributeName;
import com.dalberex.internal.kmip.api.AttributeValue;
import com.dalberex.internal.kmip.api.KMIPValueException;
import com.dalberex.internal.kmip.api.ObjectType;
import com.dalberex.internal.kmip.api.ResponseBatchItem;
import com.dalberex.internal.kmip.api.ResponseMessage;
import com.dalberex.internal.kmip.api.ResponsePayload;
import com.dalberex.internal.kmip.api.UniqueIdentifier;
import com.dalberex.internal.session.Connection;
import com.dalberex.internal.session.Session;
import com.dalberex.internal.xml.CSRResponseProcessor;
import com.dalberex.internal.xml.CSRSigningResponseProcessor;
import com.dalberex.internal.xml.XMLException;
import com.dalberex.internal.xml.XMLRequestForCSR;
import com.dalberex.internal.xml.XMLRequestForCSRSignning;

import java.io.ByteArrayInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Extends X509Certificate but holds no certificate bytes when built; everything except the name
 * check is fetched from the server on first use, so even toString or getEncoded can cost a network
 * round trip.
 */
public class NAECertificate extends X509Certificate implements Serializable {

    /**
     * Built from the validated name in the constructor and sent as the key reference in XML
     * requests and in the KMIP delete, attribute-list and add-attribute requests.
     */
    KeyName keyHandle = null;
    /**
     * Used to pick per-key connections and in log lines; refreshKMIPInfo can overwrite it with the
     * Name attribute the server returns.
     */
    String certName = null;
    /**
     * Filled only by refreshKMIPInfo and activate, so it stays null until KMIP info has been
     * loaded; reCertify, link and activate all send it as the target.
     */
    String uniqueId = null;    // KMIP certs have a unique id
    NAESessionInterface session = null;
    /**
     * Holds the bytes from the most recent certificateExport call, which parseCertificate then
     * feeds to the X.509 factory.
     */
    byte[] encodedData = null;
    /**
     * Set once, on the first X509Certificate method call, and never cleared, so later server-side
     * changes are not seen by the delegating getters.
     */
    X509Certificate parsedCert = null;     // Used only in NAECertificate

    /**
     * exportable and deletable come from the server; infoLoaded false makes the next metadata
     * getter call refreshInfo first.
     */
    boolean exportable,deletable,infoLoaded=false;
    /**
     * Server-reported algorithm names, possibly with mode and padding; the KMIP path stores a
     * single entry.
     */
    String[] algorithms;

    /**
     * Starts true and is set false by a successful delete or when refreshInfo gets the server
     * error it treats as invalidating; most getters throw once it is false.
     */
    boolean valid=true;
    int keySize;
    boolean pendingFlag=false;
    boolean reservedFlag=false;

    /**
     * Capability flags copied from the XML key info response, or set to fixed values by
     * refreshKMIPInfo.
     */
    boolean canSign=false, canSignV=false, canUsePublic=false, canUsePrivate=false;

    /**
     * Per-item info from the XML key info response; getFingerprint reads its last element, and the
     * KMIP path never sets it.
     */
    KeyInfoData[] keyInfoData;

    private static final Logger logger = LogManager.getLogger(NAECertificate.class);

    /**
     * Constructor
     *
     */
    public NAECertificate(String name, NAESessionInterface session) {
        // A null session skips validation and is stored as is; a non-null one is validated before
        // the name is checked.
        if(session != null)
            session.validate();

       // Name rules enforced below: non-null, 1 to 64 characters, a first character that is an
       // ASCII letter, then letters, digits, '_', '-' or '.', with no two dots in a row. For
       // example "web.cert-1" passes, "1cert" fails on the first character and "a..b" fails at
       // index 2.
       if (name == null) {
           String errMessage = "Null certificate name";
           logger.error(errMessage);
           throw new IllegalArgumentException(errMessage);
       }

       if (name.length() == 0) {
           String errMessage = "Empty certificate name";
           logger.error(errMessage);
           throw new IllegalArgumentException(errMessage);
       }

       // The limit counts Java chars, so a 64-character name passes and a 65-character name is
       // rejected.
       if (name.length() > 64) {
           String errMessage = "Certificate Name: " + name + " has more than 64 characters";
           logger.error("Certificate Name: {} has more than 64 characters", name);
           throw new IllegalArgumentException(errMessage);
       }

       if (!isLatinLetter(name.charAt(0))) {
           String errMessage = "Certificate Name:" + name + " does not start with a Latin char";
           logger.error("Certificate Name: {} does not start with a Latin char", name);
           throw new IllegalArgumentException(errMessage);
       }

       // Starts at index 1 because the first character was checked above; this also keeps
       // charAt(i-1) in range. A trailing dot is accepted, so "cert." is a legal name.
       for (int i = 1; i < name.length(); i++) {
           char ch = name.charAt(i);

           if (isLatinLetter(ch) || ('0' <= ch && ch <= '9') || ch == '_' || ch == '-')
               continue;

           if (ch == '.') {
               if (name.charAt(i-1) != '.')
                   continue;

               String errMessage = "Certificate Name:" + name + " contains two consequent dots";
               logger.error("Certificate Name: {} contains two consequent dots", name);
               throw new IllegalArgumentException(errMessage);
           }
           String errMessage = "Certificate Name:" + name + " contains illegal char: " + ch;
           logger.error("Certificate Name: {} contains illegal char: {}", name, ch);
           throw new IllegalArgumentException(errMessage);
       }

        // No server call is made here, so an object can exist for a name the server does not have;
        // that only shows up when refreshInfo first runs.
        certName  = name;
        keyHandle = new KeyName(name);
        this.session = session;
    }

    /**
     * Only ASCII letters qualify, so accented or other non-Latin letters are rejected as the first
     * character.
     */
    private boolean isLatinLetter(char ch) {
        return ('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z');
    }

    // Shared key interface

    public String getName() {
        // Does not refresh; it only throws once valid has already been cleared by delete or by a
        // refresh.
        if(!valid){
            throw new NAEException("The cert is not valid");
        }
        return certName;
    }

    /**
     * Returns the session given to the constructor, which may be null.
     */
    public NAESessionInterface getSession() {
        return session;
    }

    /**
     * Returns the algorithm associated with this cert.  Only the base algorithm type is returned, i.e. RSA instead of RSA/ECB/PKCS1Padding, AES instead of AES/CBC/PKCS5Padding, etc...
     *
     * @return String which contains the base algorithm used by this cert
     */
    public String getAlgorithm() {
        // Server info is fetched only while algorithms is still unset; once it is set, the cached
        // array is reused with no server call.
        if(algorithms==null){
            if (!infoLoaded) refreshInfo();
            if (!valid){
                logger.error("The cert is not valid");
                throw new NAEException("The cert is not valid");
            }
        }

        // Look in the local array
        String keyAlg = algorithms[0];
        // Strip off the algorithm mode and padding, if present
        int index = keyAlg.indexOf('/');
        // Keeps only the part before the first '/'; for "RSA/ECB/PKCS1Padding", indexOf gives 3
        // and the result is "RSA", while "RSA" with no slash is returned unchanged.
        if (index != -1)
	        keyAlg = keyAlg.substring(0,index);

	    return keyAlg;
    }

    /**
     * Returns all possible algorithms associated with this cert, included those specified with mode and padding.
     *
     * @return String array which contains the algorithms used by this cert
     */
    public String[] getAllAlgorithms() {
        // Returns the cached array itself, so a caller that changes an element changes what later
        // calls see.
        if (!infoLoaded) refreshInfo();
        if (!valid) {
	        logger.error("The cert is not valid");
	        throw new NAEException("The cert is not valid");
        }
        return algorithms;
    }

    /**
     * Returns the fingerprint associated with this cert
     *
     * @return String which contains the fingerprint of the cert
     */
    public String getFingerprint() {
        // On KMIP sessions the refresh succeeds but leaves keyInfoData null, so the check below
        // throws instead.
        if (!infoLoaded) refreshInfo();
        if (!valid){
            logger.error("The cert is not valid");
            throw new NAEException("The cert is not valid");
        }
        // The KMIP attributes read give no fingerprint, so refreshKMIPInfo leaves keyInfoData unset.
        if (keyInfoData == null)
            throw new NAEException("The fingerprint is not available on KMIP sessions");
        // Return the fingerprint from the last item in the list.
        int index = keyInfoData.length-1;
        // With three entries, index is 2 and the third entry's fingerprint is returned.
        return keyInfoData[index].getFingerprint();
    }


    /**
     * Synchronized so a delete cannot interleave with refreshInfo on the same object. Calling it
     * on an already invalid cert is a silent no-op. When the cluster delay is set, the connection
     * is chosen by certName so the request reaches the device recorded for this cert.
     */
    public synchronized void delete() {
        if (!valid) return;
        Connection conn=null;
        try {
            if(Config.s_clusterSynchronizationDelay!=0L)
                conn = NAESessionBase.getConnectionForKey(session, certName);
            else
                conn = NAESessionBase.getConnection(session);
        } catch(Exception e) {
            // Nothing has been sent yet, so the connection error is only wrapped; there is no
            // connection to release.
            throw new NAEException(e);
        }
        logger.debug("Send request to NAE Server {}",conn.getIPAddress());
        long requestID=conn.nextRequestID();
        if (session instanceof KMIPSession) {
            // The KMIP writer returns the id it actually used, and that value replaces requestID
            // so the destroy response can be matched to it.
            requestID = sendKmipDeleteRequest(conn, requestID);
            processKmipDestroyResponse(conn, requestID);
            freeKMIPConnection(conn);
        } else {
            // On the XML path processDestroyResponse frees the connection itself; the KMIP branch
            // frees it here after a successful response.
            sendDeleteRequest(conn, requestID);
            processDestroyResponse(conn, requestID);
        }
        valid=false; // FIXME freeKMIPConnection might have thown
    }

    /**
     * On a write failure the connection is closed and freed as failed. Any error during the free
     * is swallowed so the write error is the one rethrown, chained with its message.
     */
    private void sendDeleteRequest(Connection conn, long requestID) {
        try {
            XMLRequest.writeKeyDelRequest(conn, requestID, keyHandle, conn.getVersionString(), conn.getVersionPerRequest());
        } catch(Exception e) {
            conn.close();

            // Throw an exception only if reply fails
            try { NAESessionBase.freeConnectionImpl(session, conn, true); } catch(IOException e2) { }
            NAEException.throwChainedException("Could not write key del request", e);
        }
    }

    /**
     * Reads the reply for requestID. On success it logs, removes the name-to-device mapping if
     * needed, frees the connection as healthy, and marks this object invalid. Any failure closes
     * the connection, frees it as failed and rethrows chained.
     */
    private void processDestroyResponse(Connection conn, long requestID) {
        try {
            CertDestroyResponseProcessor processor = new CertDestroyResponseProcessor();
            processor.processResponse(conn, Long.toString(requestID));

            logger.info("[{}] [-] [{}] [{}] [op={}] [{}] {}", 
                conn.getLogString(),
                (session != null) ? session.getUser() : "",
                    new Long(requestID),
                    "DestroyCert",
                    certName,
                    "Success");
            // The mapping is dropped only when per-key routing is on, matching how delete picked
            // its connection; without a session there is no mapping to remove.
            if(Config.s_clusterSynchronizationDelay!=0L && session!= null)
                session.removeKeyToDeviceIPMapping(certName);

        } catch(Exception e) {
            conn.close();

            // Throw an exception only if reply fails
            try { NAESessionBase.freeConnectionImpl(session, conn, true); } catch(IOException e2) { }
            NAEException.throwChainedException(e);
        }
        // Kept outside the response try so that a failure to return a healthy connection is
        // reported as itself rather than as a failed destroy.
        try {NAESessionBase.freeConnectionImpl(session, conn, false);}
        catch(IOException e) {
            throw new NAEException(e);
        }
        valid=false;
    }

    /**
     * Returns the id the KMIP writer assigned, which the caller must use to match the response.
     */
    private long sendKmipDeleteRequest(Connection conn, long requestID) {
        try {
            requestID = KMIPRequest.writeDelRequest(conn, requestID, keyHandle);
        } catch(Exception e) {
            conn.close();

            // Throw an exception only if reply fails
            try { NAESessionBase.freeConnectionImpl(session, conn, true); } catch(IOException e2) { }
            NAEException.throwChainedException("Could not write key del request", e);
        }
        return requestID;
    }

    /**
     * Matches batch items by comparing the batch id bytes, read as a string, with the decimal
     * request id; for example requestID 42 matches batch id "42". Other items are ignored, and a
     * matching item with any status but Success throws with the server's message. The NAEException
     * thrown in the loop is caught below, so the connection is still closed and freed as failed.
     */
    private void processKmipDestroyResponse(Connection conn, long requestID) {
        try {
            KMIPResponse processor = new KMIPResponse();
            ResponseMessage rm = processor.getResponseMessage(conn);
            for (ResponseBatchItem rbi : rm.getResponseBatchItems()) {
                String idStr = new String(rbi.getBatchId().getBatchID());
                if (!idStr.equals(Long.toString(requestID)))
                    continue; // not the response for this delete request
                KMIPResultStatuses.Statuses rs = rbi.getResultStatus().getResultStatus();
                if (rs != KMIPResultStatuses.Statuses.Success) {
                    throw new NAEException(rbi.getResultMessage().getResultMessage());
                }
            }

            logger.info("[{}] [-] [{}] [{}] [op={}] [{}] {}",
                conn.getLogString(),
                "",
                new Long(requestID),
                "Destroy",
                certName,
                "Success");
            // Marked invalid here as well as in delete, so the flag is already cleared even before
            // the caller frees the connection.
            valid = false;
            if (Config.s_clusterSynchronizationDelay != 0 && session != null)
                session.removeKeyToDeviceIPMapping(certName);
        } catch(Exception e) {
            conn.close();

            // Throw an exception only if reply fails
            try { NAESessionBase.freeConnectionImpl(session, conn, true); } catch(IOException e2) { }
            NAEException.throwChainedException(e);
        }

    }

    // Certificate-specific methods

    /**
     * Imports the certificate with the specified name and
     * parameters. The format of the byte array is specified by
     * keySpec, and is stored in an NAEParameterSpec object.
     */
    public static void importCertificate(byte[] certData, char [] password, NAEParameterSpec keySpec){
        // Static: the target server comes from keySpec.session, and the connection is always taken
        // from the general pool, since no per-key mapping exists yet.
        Connection conn;
        try {
            conn = NAESessionBase.getConnection(keySpec.session);
        } catch(Exception e) {
            logger.error("Cannot get connection. {}", e);
            throw new NAEException(e);
        }


        logger.debug("Send request to NAE Server {}",conn.getIPAddress());
        long requestID=conn.nextRequestID();
        // Converted to text only so the XML path below can check for PEM markers; the KMIP path
        // sends the raw bytes.
        String certString = DalberexProvider.toString(certData);
        if (keySpec.session instanceof KMIPSession) {
            importKMIPCertificate(conn, certData, keySpec, null);
        }
        else {
            // Data without the word CERTIFICATE, such as binary DER, is Base64-encoded before
            // sending. PEM text with a "-----BEGIN CERTIFICATE-----" header is sent unchanged.
            if(!certString.contains("CERTIFICATE")){
                // encode the cert before sending it
                certString = Base64.encodeBytes(certData);
                certData= DalberexProvider.toByteArray(certString);
            }
            try {
                // Permissions are wrapped and the password is converted to a String only when
                // given; null values are passed on as null.
                KeyPermissions perm=null;
                    if(keySpec.permissions!=null)
                        perm=new KeyPermissions(keySpec.permissions);
                String pswd=null;
                if(password!=null)
                    pswd=new String(password);
                // The algorithm element is always "RSA-Certificate", whatever key type the
                // certificate holds.
                XMLRequest.writeKeyImportRequest(conn, requestID, keySpec.keyName,
                    keySpec.keyLength, new AlgorithmElement("RSA-Certificate"), certData,
                    pswd, perm, keySpec.exportable, keySpec.deletable, keySpec.attributes,
                        conn.getVersionString(), conn.getVersionPerRequest());

            } catch(IOException e) {
                logger.error("Could not write cert import request. {}", e);
                conn.close();

                // Throw an exception only if reply fails
                try { NAESessionBase.freeConnectionImpl(keySpec.session, conn, true); } catch(IOException e2) { }
                NAEException.throwChainedException("Could not write cert import request", e);
            }
            // The response is matched to the request by its decimal id string; any failure closes
            // the connection, frees it as failed and rethrows chained.
            try {
                KeyImportResponseProcessor processor = new KeyImportResponseProcessor();
                processor.processResponse(conn, Long.toString(requestID));

                logger.info("[{}] [-] [{}] [{}] [op={}] [{}] {}", 
                        conn.getLogString(),
                        (keySpec.session != null) ? keySpec.session.getUser() : "", 
                        new Long(requestID),
                        "CertImport",
                        keySpec.keyName,
                        "Success");
            }catch(Exception e){
                logger.error("Read error. {}",e);
                conn.close();

                // Throw an exception only if reply fails
                try{NAESessionBase.freeConnectionImpl(keySpec.session, conn,true);}
                catch(IOException e2){
                    //do nothing
                }
                NAEException.throwChainedException(e);
            }
        }
        // Reached only after a successful import on either path. It records which device holds the
        // new name so later per-key connections go there; with a null session the default session
        // stores the mapping. Only after that is the connection freed as healthy.
        try{
            if(Config.s_clusterSynchronizationDelay!=0L) {
                if (keySpec.session == null)
                    DalberexProvider.getDefaultSession().recordKeytoDeviceIPMapping(keySpec.keyName.getName(), conn.getIPAddress());
                else
                    keySpec.session.recordKeytoDeviceIPMapping(keySpec.keyName.getName(), conn.getIPAddress());
            }
            NAESessionBase.freeConnectionImpl(keySpec.session, conn,false);
        }catch(Exception e){
            throw new NAEException(e);
        }

    }

    /**
     * Imports the certificate with the specified name and
     * parameters. The format of the byte array is specified by
     * keySpec, and is attached as an object to the template, and for KMIP additional
     * KMIP attributes can be specified on the key.
     * @param certData  Byte array representing the certificate to be imported
     * @param certSpec NAEParameterSpec that specifies non-KMIP parameters
     * @param templateAttributes KMIP Attributes used to describe the certificate.
     *
     */
    public static void importCertificate(byte[] certData,
            NAEParameterSpec certSpec,
            KMIPAttributes templateAttributes) {
        // The instanceof check also rejects a null session, so the template-attribute form needs
        // an explicit KMIP session, and it fails before any connection is taken.
        if (!(certSpec.session instanceof KMIPSession))
            throw new NAEException("Template Attributes only apply to operations on KMIP Sessions");

        Connection conn;
        try {
            conn = NAESessionBase.getConnection(certSpec.session);
        } catch (Exception e) {
            logger.error("Cannot get connection. {}", e);
            throw new NAEException(e);
        }
        importKMIPCertificate(conn, certData, certSpec, templateAttributes);
        try{
            if(Config.s_clusterSynchronizationDelay!=0L) {
                if (certSpec.session == null)
                    DalberexProvider.getDefaultSession().recordKeytoDeviceIPMapping(certSpec.keyName.getName(), conn.getIPAddress());
                else
                    certSpec.session.recordKeytoDeviceIPMapping(certSpec.keyName.getName(), conn.getIPAddress());
            }
            NAESessionBase.freeConnectionImpl(certSpec.session, conn,false);
        }catch(Exception e){
            throw new NAEException(e);
        }

    }

    /**
     * Same KMIP register with no template attributes.
     */
    protected static void importKMIPCertificate(Connection conn, byte[] certData, NAEParameterSpec spec ) {
        importKMIPCertificate(conn, certData, spec, null);
    }
        /**
         * KMIP-specific certificate import, using KMIP Types
         *
         */
    protected static void importKMIPCertificate(Connection conn, byte[] certData, NAEParameterSpec spec,
                                      KMIPAttributes templateAttributes ) {
        // Registers the bytes as an X509 certificate under spec.keyName. Any batch item whose
        // status is not Success throws, and so does the item matching this request if it has no
        // payload. On IOException or NAEException the connection is closed and freed as failed. On
        // success it is left open for the caller, which records the mapping and frees it.
        try {
            logger.debug("Sending certificate register request via KMIP {}", conn.getIPAddress());
            long requestID=conn.nextRequestID();
            KMIPRequest.writeCertificateRegisterRequest(conn, requestID,
                    spec.keyName.getName().toString(), spec.permissions, KMIPCertificateTypes.X509, certData, templateAttributes);
            KMIPResponse r= new KMIPResponse();
            ResponseMessage rm=r.getResponseMessage(conn);
            for (ResponseBatchItem rbi : rm.getResponseBatchItems()) {
                KMIPResultStatuses.Statuses rs = rbi.getResultStatus().getResultStatus();
                if (rs != KMIPResultStatuses.Statuses.Success)
                    throw new NAEException(rbi.getResultMessage().getResultMessage());
                if (new String(rbi.getBatchId().getBatchID()).equals(Long.toString(requestID)) &&
                            rbi.getResponsePayload() == null)
                        throw new NAEException(rbi.getResultMessage().getResultMessage());
            }
        } catch(IOException e) {
            logger.error("Could not write key register request. {}", e);
            conn.close();
            // Throw an exception only if reply fails
            try {
                NAESessionBase.freeConnectionImpl(spec.session, conn, true);
            } catch (IOException e2) {}
            NAEException.throwChainedException("Could not write key register request", e);
        } catch(NAEException e) {
            conn.close();
            try { NAESessionBase.freeConnectionImpl(spec.session, conn, true); } catch (IOException e2) {}
            throw e;
        }
    }


    /**
     * Exports the certificate.  Optional format and password
     * parameters may be specified.
     *
     * If a password is protecting this key then this will be needed to export in encrypted format.
     * For PKCS#12 the Base64 encoded data from the server is decoded before it is returned.
     *
     * @param format format used for exporting the certificate
     * @param password key password, which is not required if the key is not password protected
     */
    public byte[] export(String format, char[] password) {
        // Uses only the XML protocol; there is no KMIP branch. The password is converted to a
        // String only when present, so a cert with no password can be exported with null.
        byte[] certKeyData=null;
        Connection conn;
        try{
            if(Config.s_clusterSynchronizationDelay!=0L)
                conn = NAESessionBase.getConnectionForKey(session, certName);
            else
                conn = NAESessionBase.getConnection(session);
        } catch(Exception e) {
            throw new NAEException(e);
        }
        logger.debug("Send request to NAE Server {}",conn.getIPAddress());
        long requestID=conn.nextRequestID();
        try {
            String pswd=null;
            if(password!=null)
                pswd=new String(password);
            // The 0 and false arguments are passed as the other XML export calls in this class
            // pass them.
            XMLRequest.writeKeyExportRequest(conn, requestID, keyHandle, 0, false, format, pswd , conn.getVersionString(), conn.getVersionPerRequest());
        } catch(IOException e){
            conn.close();
            // Throw an exception only if reply fails
            try { NAESessionBase.freeConnectionImpl(session, conn, true); } catch(IOException e2) { }
            throw new NAEException("Could not write cert export request",e);
        }
        try {
            KeyExportResponseProcessor processor = new KeyExportResponseProcessor();
            processor.processResponse(conn, Long.toString(requestID));
            logger.info("[{}] [-] [{}] [{}] [op={}] [{}] {}", 
                    conn.getLogString(),
                    (session != null) ? session.getUser() : "",
                    new Long(requestID),
                    "CertExport",
                    certName,
                    "Success");
            // Only the first export entry is used. With PKCS#12 the server's Base64 text is
            // decoded to binary, while other formats are turned into bytes by the provider's
            // toByteArray helper without decoding.
            KeyExportData[] certData= processor.keyExportData;
            // Do not apply the DalberexProvider.toByteArray on the certData if the format is PKCS#12
            if (format != null && format.equals("PKCS#12"))
              certKeyData= Base64.decode(certData[0].getKeyData());
            else
                certKeyData=DalberexProvider.toByteArray(certData[0].getKeyData());
        } catch(Exception e) {
            conn.close();

            // Throw an exception only if reply fails
            try { NAESessionBase.freeConnectionImpl(session, conn, true); } catch(IOException e1) { }
            throw new NAEException("Could not process key export response", e);
        }
         // The connection is freed as healthy only after the response was fully read and
         // converted.
         try { NAESessionBase.freeConnectionImpl(session, conn, false); }
         catch(IOException e) { throw new NAEException(e);}
        return  certKeyData;
    }

    /**
     * Downloads the certificate and stores it in encodedData, returning that same array, so a
     * caller that changes it also changes what parseCertificate parses if called later. KMIP uses
     * a Get by name, and XML uses a certificate export request matched by requestID.
     */
    public byte[] certificateExport() {
        Connection conn;
        try{
            if(Config.s_clusterSynchronizationDelay!=0L)
                conn = NAESessionBase.getConnectionForKey(session, certName);
            else
                conn = NAESessionBase.getConnection(session);
        } catch(Exception e) {
            throw new NAEException(e);
        }
        logger.debug("Send request to NAE Server {}",conn.getIPAddress());
        long requestID=conn.nextRequestID();
        try {
            // The KMIP Get identifies the object by certName and does not use requestID.
            if (session instanceof KMIPSession)
                sendGetKeyRequest(conn);
            else
                XMLRequest.writeKeyCertificateExportRequest(conn, requestID, keyHandle, conn.getVersionString(), conn.getVersionPerRequest());
        } catch(IOException e){
            conn.close();

            // Throw an exception only if reply fails
            try { NAESessionBase.freeConnectionImpl(session, conn, true); } catch(IOException e2) { }
            throw new NAEException("Could not write cert export request",e);
        }
        try {
            // The KMIP reply is read with processGetKeyResponse, while the XML reply goes through
            // the export processor and the provider's toByteArray helper.
            if (session instanceof KMIPSession) {
                KMIPResponse resp=new KMIPResponse();
                logger.info("KMIP export response processing");
                this.encodedData = resp.processGetKeyResponse(conn);
            }
            else {
                CertExportResponseProcessor processor = new CertExportResponseProcessor();
                processor.processResponse(conn, Long.toString(requestID));
                logger.info("[{}] [-] [{}] [{}] [op={}] [{}] {}", 
                        conn.getLogString(),
                        (session != null) ? session.getUser() : "",
                        new Long(requestID),
                        "CertExport",
                        certName,
                        "Success");
                this.encodedData = DalberexProvider.toByteArray(processor.getCertificateData());
            }
        } catch(Exception e) {
            conn.close();

            // Throw an exception only if reply fails
            try { NAESessionBase.freeConnectionImpl(session, conn, true); } catch(IOException e2) { }
            throw new NAEException("Could not process cert export response", e);
        }
        // Freed as healthy only after encodedData has been set.
        try { NAESessionBase.freeConnectionImpl(session, conn, false);}
        catch(IOException e) { throw new NAEException(e);}
        return this.encodedData;
    }

    /**
     * Wraps any writer failure in an NAEException that keeps only the original message, not the
     * cause.
     */
    private void sendGetKeyRequest(Connection conn) {
        try {
            KMIPRequest.writeGetKeyRequest(conn, this.certName);
        } catch(Exception e) {
            logger.error(e.getMessage());
            throw new NAEException(e.getMessage());
        }
    }


    /**
     * Static XML-only export of the named CA's certificate; the log line leaves the user field
     * empty even when a session is given.
     */
    public static byte[] CACertificateExport(String ca, NAESessionInterface session) {
        byte[] caCertData=null;

        Connection conn;
        try {
            conn = NAESessionBase.getConnection(session);
        } catch(Exception e) {
            logger.error("Cannot get connection. {}", e);
            throw new NAEException(e);
        }

        logger.debug("Send request to NAE Server {}",conn.getIPAddress());
        long requestID=conn.nextRequestID();
        try {
            XMLRequest.writeCAExportRequest(conn, requestID, new CANameElement(ca), conn.getVersionString(), conn.getVersionPerRequest());
        } catch(IOException e){
            conn.close();

            // Throw an exception only if reply fails
            try { NAESessionBase.freeConnectionImpl(session, conn, true); } catch(IOException e2) { }
            throw new NAEException("Could not write ca cert export request",e);
        }
        try {
            CAExportResponseProcessor processor = new CAExportResponseProcessor();
            processor.processResponse(conn, Long.toString(requestID));
            logger.info("[{}] [-] [{}] [{}] [op={}] [{}] {}", 
                    conn.getLogString(),
                    "",
                    new Long(requestID),
                    "CACertExport",
                    ca,
                    "Success");
            caCertData=DalberexProvider.toByteArray(processor.getCACertificateData());
        } catch(Exception e) {
            conn.close();

            // Throw an exception only if reply fails
            try { NAESessionBase.freeConnectionImpl(session, conn, true); } catch(IOException e2) { }
            throw new NAEException("Could not process CA cert export response", e);
        }
        try { NAESessionBase.freeConnectionImpl(session, conn, false);}
        catch(IOException e) { throw new NAEException(e);}

        return  caCertData;
    }
    /**
     * Synchronized with delete. It returns at once for an invalid cert, leaving infoLoaded as it
     * was; the getters then throw because valid is false.
     */
    public synchronized void refreshInfo() {
        if (!valid) return;
        Connection conn;

        try{
            if(Config.s_clusterSynchronizationDelay!=0L)
                conn = NAESessionBase.getConnectionForKey(session, certName);
            else
                conn = NAESessionBase.getConnection(session);
        } catch(Exception e) {
            throw new NAEException(e);
        }
        logger.debug("Send request to NAE Server {}",conn.getIPAddress());
        long requestID=conn.nextRequestID();
        // The KMIP path delegates entirely; refreshKMIPInfo frees this connection and sets every
        // cached field itself.
        if (session instanceof KMIPSession) {
            refreshKMIPInfo(conn);
            return;
        }
        try {
            XMLRequest.writeKeyInfoRequest(conn, requestID, keyHandle, 0, false, conn.getVersionString(), conn.getVersionPerRequest());
        } catch(IOException e){
            conn.close();

            // Throw an exception only if reply fails
            try { NAESessionBase.freeConnectionImpl(session, conn, true); } catch(IOException e2) { }
            NAEException.throwChainedException("Could not write key info request",e);
        }
        KeyInfoResponseProcessor processor;
        try{
            processor = new KeyInfoResponseProcessor();
            processor.processResponse(conn, Long.toString(requestID));
            logger.info("[{}] [-] [{}] [{}] [op={}] [{}] {}", 
                    conn.getLogString(),
                    (session != null) ? session.getUser() : "",
                    new Long(requestID),
                    "CertInfo",
                    keyHandle.getName(),
                    "Success");
        } catch(XMLException e){

            conn.close();

            // Throw an exception only if reply fails
            try { NAESessionBase.freeConnectionImpl(session, conn, true); } catch(IOException e2) {}
            // server error 17 marks the cert as no longer valid
            if(e.getMessage().indexOf("<ErrorID>17</ErrorID>")!=-1) {
                // Setting infoLoaded too stops later getters from querying again; they throw on
                // valid being false instead, and isValid just returns false.
                valid=false;
                infoLoaded=true;
                return;
            }
            else
                throw new NAEException(e);
        } catch(Exception e) {
            conn.close();
            // Throw an exception only if reply fails
            try { NAESessionBase.freeConnectionImpl(session, conn, true); } catch(IOException e2) { }
            throw new NAEException("Could not process key info response",e);
        }
        try {
            NAESessionBase.freeConnectionImpl(session, conn, false);
        }catch(IOException e) {
            throw new NAEException(e);
        }
        // Fields are copied only after the connection has been freed without error. Any earlier
        // exception leaves the old values and infoLoaded untouched, so the next getter retries the
        // refresh.
        keySize = processor.keySize;
        deletable = processor.deletable;
        exportable = processor.exportable;

        canSign = processor.canSign;
        canSignV = processor.canSignV;
        canUsePublic = processor.canUsePublic;
        canUsePrivate = processor.canUsePrivate;
        algorithms=processor.algorithms;

        keyInfoData = processor.keyInfoData;

        // Indicate that the info was successfully loaded
        logger.info("[{}] [-] [{}] [{}] [op={}] [{}] {}", 
                conn.getLogString(),
                (session != null) ? session.getUser() : "",
                new Long(requestID),
                "CertInfo",
                certName,
                "Success");
        // Set last, so only a complete refresh counts as loaded.
        infoLoaded = true;
    }

    /**
     * Get the keysize of a cert (from the asymmetric key pair)
     */
    public int getKeySize() {
        // Triggers a refresh on first use; the KMIP path takes this value from the
        // CryptographicLength attribute.
        if (!infoLoaded) refreshInfo();

        if(!valid) throw new NAEException("The certificate is not valid");

        return keySize;
    }

    /**
     * Returns if the cert can be used with a Signature.verify operation.
     */
    public boolean canSignV() {
        // On a KMIP session this is always true, because refreshKMIPInfo sets it to a fixed value.
        if (!infoLoaded) refreshInfo();
        if (!valid)
        {
        	logger.error("The certificate is not valid.");
        	throw new NAEException("The certificate is not valid");
        }
        // Return the value
        return canSignV;
    }

    /**
     * Returns if the cert can be used with an Encrypt operation.
     */
    public boolean canUsePublic() {
        // On a KMIP session this is always true, a fixed value from refreshKMIPInfo.
        if (!infoLoaded) refreshInfo();
        if (!valid) 
        {
        	logger.error("The certificate is not valid.");
        	throw new NAEException("The certificate is not valid");
        }
        return canUsePublic; // Return the value
    }

    /**
     * Returns if the cert can be used with a Signature.sign operation.
     */
    public boolean canSign() {
        // On a KMIP session this is always true, a fixed value from refreshKMIPInfo.
        if (!infoLoaded) refreshInfo();
        if (!valid)
        {
        	logger.error("The certificate is not valid.");
        	throw new NAEException("The certificate is not valid");
        }
        return canSign; // Return the value
    }

    /**
     * Returns if the cert can be used with a Decrypt operation.
     */
    public boolean canUsePrivate() {
        // On a KMIP session this is always false, a fixed value from refreshKMIPInfo.
        if (!infoLoaded) refreshInfo();
        if (!valid)
        {
        	logger.error("The certificate is not valid.");
        	throw new NAEException("The certificate is not valid");
        }
        return canUsePrivate; // Return the value
    }
    
    /**
     * Is the cert deletable based upon local value or last server value
     */

    public boolean isDeletable() {
        // On KMIP sessions refreshKMIPInfo always sets this to true.
        if (!infoLoaded) refreshInfo();
        if (!valid){
            throw new NAEException("The key is not valid");
        }
        return deletable; // Return the value
    }
    /**
     * Is the key exportable based upon local value or last server
     * value
     */
    public boolean isExportable() {
        // On KMIP sessions refreshKMIPInfo always sets this to true.
        if (!infoLoaded) refreshInfo();
        if (!valid){
            throw new NAEException("The cert is not valid");
        }
        return exportable;
    }
    

    /**
     * use method refreshInfo to check whether the cert is valid on the server.
     * If the cert with the same name exist on server, return true.
     * @return whether the cert is valid
     */
    public boolean isValid(){
        // Unlike the other getters it never throws on an invalid cert. The first call may make a
        // server round trip, and the result is false after delete or after the server error
        // refreshInfo treats as invalidating.
        if (!infoLoaded) refreshInfo();
        return valid;
    }

    /**
     * Fetches the bytes from the server on every call, then parses them with the standard X.509
     * CertificateFactory, which accepts DER or Base64 PEM with BEGIN/END markers. Callers invoke
     * it only while parsedCert is null.
     */
    private void parseCertificate(){
        try {
            certificateExport();
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream inStream = new ByteArrayInputStream(this.encodedData);
            parsedCert = (X509Certificate) cf.generateCertificate(inStream);
        } catch (CertificateException e) {
            // to comply with the class signature
            throw new NAEException(e);
        }
    }

    /**
     * All the X509Certificate overrides below share one pattern: parse on first use, then delegate
     * to parsedCert. The first call on an object makes a server round trip, and any failure
     * surfaces as an unchecked NAEException.
     */
    @Override
    public void checkValidity() throws CertificateExpiredException,
            CertificateNotYetValidException {
    	if(parsedCert == null)
    		parseCertificate();
    	parsedCert.checkValidity();
    }

    @Override
    public void checkValidity(Date date) throws CertificateExpiredException,
            CertificateNotYetValidException {
    	if(parsedCert == null)
    		parseCertificate();
    	parsedCert.checkValidity(date);
    }

    @Override
    public Date getNotBefore() {
    	if(parsedCert == null)
    		parseCertificate();
    	return parsedCert.getNotBefore();    }

    @Override
    public Date getNotAfter() {
    	if(parsedCert == null)
    		parseCertificate();
    	return parsedCert.getNotAfter();
    }

    @Override
    public Principal getSubjectDN() {
    	if(parsedCert == null)
    		parseCertificate();
    	return parsedCert.getSubjectDN();
    }

    @Override
    public Principal getIssuerDN() {
    	if(parsedCert == null)
    		parseCertificate();
    	return parsedCert.getIssuerDN();
    }

    @Override
    public BigInteger getSerialNumber() {
    	if(parsedCert == null)
    		parseCertificate();
    	return parsedCert.getSerialNumber();
	}

    @Override
    public String getSigAlgOID() {
    	if(parsedCert == null)
    		parseCertificate();
    	return parsedCert.getSigAlgOID();
	}

    @Override
    public String getSigAlgName() {
    	if(parsedCert == null)
    		parseCertificate();
    	return parsedCert.getSigAlgName();
    }

    @Override
    public boolean[] getSubjectUniqueID() {
    	if(parsedCert == null)
    		parseCertificate();
    	return parsedCert.getSubjectUniqueID();	}

    @Override
    public boolean[] getIssuerUniqueID() {
    	if(parsedCert == null)
    		parseCertificate();
    	return parsedCert.getIssuerUniqueID();
    }

    @Override
    public boolean[] getKeyUsage() {
    	if(parsedCert == null)
    		parseCertificate();
    	return parsedCert.getKeyUsage();
    }

    @Override
    public byte[] getTBSCertificate() throws CertificateEncodingException {
    	if(parsedCert == null)
    		parseCertificate();
    	return parsedCert.getTBSCertificate();    }

    @Override
    public byte[] getSignature() {
    	if(parsedCert == null)
    		parseCertificate();
    	return parsedCert.getSignature();
    }

    @Override
    public byte[] getSigAlgParams() {
    	if(parsedCert == null)
    		parseCertificate();
    	return parsedCert.getSigAlgParams();    }

    @Override
    public int getVersion() {
    	if(parsedCert == null)
    		parseCertificate();
    	return parsedCert.getVersion();
    }

    @Override
    public int getBasicConstraints() {
    	if(parsedCert == null)
    		parseCertificate();
    	return parsedCert.getBasicConstraints();
    }

    /**
     * Checks the downloaded certificate's signature with the given key locally; the server is
     * contacted only if the certificate has not been parsed yet.
     */
    @Override
    public void verify(PublicKey key, String sigProvider)
            throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
    	if(parsedCert == null)
    		parseCertificate();
    	parsedCert.verify(key, sigProvider);
    }

    @Override
    public void verify(PublicKey key) throws CertificateException,
            NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException {
    	if(parsedCert == null)
    		parseCertificate();
    	parsedCert.verify(key);
    }

    @Override
    public PublicKey getPublicKey() {
    	if(parsedCert == null)
    		parseCertificate();
    	return parsedCert.getPublicKey();
	}

    /**
     * Non-null only on KMIP sessions, and only after refreshKMIPInfo or activate has set uniqueId.
     */
    public String getUniqueIdentifier() {
        if (session instanceof KMIPSession)
            return uniqueId;
        return null;
    }

    public String getUID() {
        return getUniqueIdentifier();
    }

    /**
     * Even printing or logging this object downloads and parses the certificate on first use.
     */
    @Override
    public String toString() {
    	if(parsedCert == null)
    		parseCertificate();
    	return parsedCert.toString();
    }

    /**
     * Returns the encoding of the parsed certificate, not the encodedData array.
     */
    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
    	if(parsedCert == null)
    		parseCertificate();
    	return parsedCert.getEncoded();
    }

    @Override
    public Set getNonCriticalExtensionOIDs() {
    	if(parsedCert == null)
    		parseCertificate();
    	return parsedCert.getNonCriticalExtensionOIDs();
    }

    @Override
    public Set getCriticalExtensionOIDs() {
    	if(parsedCert == null)
    		parseCertificate();
    	return parsedCert.getCriticalExtensionOIDs();
    }

    @Override
    public byte[] getExtensionValue(String oid) {
    	if(parsedCert == null)
    		parseCertificate();
    	return parsedCert.getExtensionValue(oid);
    }

    @Override
    public boolean hasUnsupportedCriticalExtension() {
    	if(parsedCert == null)
    		parseCertificate();
    	return parsedCert.hasUnsupportedCriticalExtension();
	}
    /**
     * Retrieve the KMIP Attributes associated with this certificate
     * @param attributes attribute names to be retrieved
     * @return possibly empty KMIPAttributes, or null if the cert is not valid
     * @throws Exception
     */
    public KMIPAttributes getKMIPAttributes(KMIPAttributes attributes) throws NAEException, Exception {

        // Returns null for an invalid cert and throws for a non-KMIP session. The object is looked
        // up by certName as a Certificate type, asking for the names listed in the argument.
        KMIPAttributes kma=new KMIPAttributes();
        if (!valid)
            return null;

        if (!(session instanceof KMIPSession)) {
            throw new NAEException("Not a KMIP Session");
        }
        Connection conn=null;
        try {
            if (Config.s_clusterSynchronizationDelay != 0L)
                conn = NAESessionBase.getConnectionForKey(session, certName);
            else
                conn = NAESessionBase.getConnection(session);
        } catch (Exception e) {
            if (conn != null)
                freeKMIPConnection(conn);
        }

        logger.debug("Send get attribute request to server {}", conn.getIPAddress());
        long requestID = conn.nextRequestID();
        // The writer returns the batch id that identifies this request's reply item.
        long batchid = KMIPRequest.writeGetAttributesRequest(conn, requestID, certName,ObjectType.ObjectTypes.Certificate, attributes.getAttributes());
        KMIPResponse r = new KMIPResponse();
        ResponseMessage rm = r.getResponseMessage(conn);
        // The whole response is already in memory, so the connection is returned before the items
        // are parsed.
        freeKMIPConnection(conn);
        // Every item's status is checked before its batch id, so a failed item for another batch
        // still throws.
        for (ResponseBatchItem rbi : rm.getResponseBatchItems()) {
            KMIPResultStatuses.Statuses rs = rbi.getResultStatus().getResultStatus();
            if (rs != KMIPResultStatuses.Statuses.Success)
                throw new NAEException(rbi.getResultMessage().getResultMessage());
            String idStr = new String(rbi.getBatchId().getBatchID());
            if (!idStr.equals(Long.toString(batchid)))
                continue; // not the response for this request
            for (Object attr : rbi.getResponsePayload().getAllResponsePayload()) {
                if (attr instanceof Attribute) {
                    kma.add((Attribute) attr);
                }
                // For example, a payload holding a UniqueIdentifier "123" yields an extra
                // UniqueIdentifier attribute whose text value is "123".
                if (attr instanceof UniqueIdentifier) {
                    // also add a UID to do matching to local KMIPKMIPAttributes
                    Attribute uid = new Attribute();
                    uid.setAttributeName(new AttributeName(KMIPAttributeNames.KMIPAttribute.UniqueIdentifier));
                    AttributeValue av = new AttributeValue();
                    av.setTextStringVal(((UniqueIdentifier) attr).getUniqueIdentifier());
                    uid.setAttributeValue(av);
                    kma.add(uid);
                }
            }
        }
        return kma;
    }

    /***
     * Free a KMIP connection.
     * @param conn
     */
    protected void freeKMIPConnection(Connection conn) throws NAEException {
        // Always returns the connection as healthy; a failure while freeing becomes an
        // NAEException.
        try {
            NAESessionBase.freeConnectionImpl(session, conn, false);
        } catch(IOException e) {
            throw new NAEException(e);
        }
    }

    /**
     * Asks for algorithm, length, usage mask, unique id and name through getKMIPAttributes, which
     * opens its own connection. The connection from refreshInfo is only freed, in the finally
     * block, even when the lookup throws.
     */
    public void refreshKMIPInfo(Connection conn) {
        KMIPAttributes got;
        KMIPAttributes getAttributes = new KMIPAttributes();
        getAttributes.add(KMIPAttributeNames.KMIPAttribute.CryptographicAlgorithm);
        getAttributes.add(KMIPAttributeNames.KMIPAttribute.CryptographicLength);
        getAttributes.add(KMIPAttributeNames.KMIPAttribute.CryptographicUsageMask);
        getAttributes.add(KMIPAttributeNames.KMIPAttribute.UniqueIdentifier);
        getAttributes.add(KMIPAttributeNames.KMIPAttribute.Name);
        try {
            got = getKMIPAttributes(getAttributes);
        } catch (Exception e) {
            throw new NAEException(e);
        } finally {
            freeKMIPConnection(conn);
        }

        keySize = got.getCryptographicLength();
        uniqueId = got.getUniqueIdentifier();

        // certName is replaced only when the server returned a Name attribute with a non-null
        // value; otherwise the constructor's name stays.
        if (got.getAllAttributeNames().contains(KMIPAttributeNames.KMIPAttribute.Name.getName()) &&
                got.getNameAttribute() != null && got.getNameAttribute().getNameValue() != null)
            certName = got.getNameAttribute().getNameValue().getNameValue();

        // A single entry holds the algorithm's print name, or "unsupported" when no algorithm
        // attribute came back, so getAlgorithm always has an element 0.
        algorithms = new String[1];
        if(got.getCryptographicAlgorithm() == null)
            algorithms[0]="unsupported";
        else
            algorithms[0] = got.getCryptographicAlgorithm().getPrintName();

        // These flags are fixed for KMIP certs and are not derived from the usage mask that was
        // requested.
        canSign = true;
        canSignV = true;
        canUsePrivate = false;
        canUsePublic = true;
        exportable = true;
        deletable = true;
        valid = true;
        infoLoaded = true;
    }

    /**
     * Add the KMIP Attributes to this certificate
     * @param attributes attributes to be added
     * @throws Exception
     */
    public void addKMIPAttributes(KMIPAttributes attributes) throws NAEException, Exception {
        // An invalid cert and a non-KMIP session both get the same exception.
        if (!valid || !(session instanceof KMIPSession))
            throw new NAEException("Not a KMIP Session");

        Connection conn;
        try{
            if(Config.s_clusterSynchronizationDelay!=0L)
                conn = NAESessionBase.getConnectionForKey(session, certName);
            else
                conn = NAESessionBase.getConnection(session);
        } catch(Exception e) {
            throw new NAEException(e);
        }
        logger.debug("Send delete attribute request to server {}", conn.getIPAddress());
        long requestID=conn.nextRequestID();
        // The target is named by keyHandle rather than uniqueId.
        KMIPRequest.writeAddAttributesRequest(conn, requestID, keyHandle.getName(), ObjectType.ObjectTypes.Certificate, attributes);
        KMIPResponse r = new KMIPResponse();
        ResponseMessage rm = r.getResponseMessage(conn);
        freeKMIPConnection(conn);
        // Any non-success item throws; on success nothing is cached or refreshed locally.
        for (ResponseBatchItem rbi : rm.getResponseBatchItems()) {
            KMIPResultStatuses.Statuses rs = rbi.getResultStatus().getResultStatus();
            if (rs != KMIPResultStatuses.Statuses.Success)
                throw new NAEException(rbi.getResultMessage().getResultMessage());
        }
    }

    /**
     * Re-certify this certificate with the given certificate request
     * @return unique identifier of the new certificate
     * @throws NAEException
     */
    public String reCertify(String recertifiedCertificateName,
                    KMIPCertificateRequestTypes.CertificateRequestType certificateRequestType,
                    byte certificateRequest[],
                    Long requestedDuration,
                    KMIPAttributes templateAttributes)
                        throws NAEException, KMIPValueException, IOException {
        // Returns the new certificate's unique identifier from the response, or null if no payload
        // held one; this object keeps pointing at the original cert.
        String uniqueIdentifier = null;

        if (!valid || !(session instanceof KMIPSession))
            throw new NAEException("Not a KMIP Session");

        Connection conn;
        try{
            if(Config.s_clusterSynchronizationDelay!=0L)
                conn = NAESessionBase.getConnectionForKey(session, certName);
            else
                conn = NAESessionBase.getConnection(session);
        } catch(Exception e) {
            throw new NAEException(e);
        }
        // For PEM input the "NEW CERTIFICATE REQUEST" markers are removed, along with every
        // control character U+0000 to U+001F, which covers CR, LF and tab. So "-----BEGIN NEW
        // CERTIFICATE REQUEST-----\nMIIB\nAA==\n-----END NEW CERTIFICATE REQUEST-----" becomes
        // "MIIBAA==". Other marker wordings are left in place.
        if (certificateRequestType == KMIPCertificateRequestTypes.CertificateRequestType.PEM) {
            // Remove the newlines and cruft in the PEM string.
            String strippedCsr = new String(certificateRequest);
            strippedCsr = strippedCsr.replaceFirst("-----BEGIN NEW CERTIFICATE REQUEST-----", "");
            strippedCsr = strippedCsr.replaceFirst("-----END NEW CERTIFICATE REQUEST-----", "");
            // replaceAll treats the pattern as a regex character class spanning the C0 control
            // range.
            strippedCsr = strippedCsr.replaceAll("[\0-\u001f]", "");
            certificateRequest = strippedCsr.getBytes();
        }
        logger.debug("Sending recertify request to server {}", conn.getIPAddress());
        // The request targets this cert's uniqueId and does not use a request id.
        KMIPRequest.writeReCertifyRequest(conn,
                    uniqueId,
                    recertifiedCertificateName,
                    certificateRequestType,
                    certificateRequest,
                    requestedDuration,
                    templateAttributes);
        KMIPResponse r = new KMIPResponse();
        ResponseMessage rm = r.getResponseMessage(conn);
        freeKMIPConnection(conn);
        // Every item is checked for success before any identifier is read.
        for (ResponseBatchItem rbi : rm.getResponseBatchItems()) {
            KMIPResultStatuses.Statuses rs = rbi.getResultStatus().getResultStatus();
            if (rs != KMIPResultStatuses.Statuses.Success)
                throw new NAEException(rbi.getResultMessage().getResultMessage());
        }
        // get the new certificate UID
        for (ResponseBatchItem rbi : rm.getResponseBatchItems()) {
            // Takes the first UniqueIdentifier in each item's payload; if several items carry one,
            // the last item's wins.
            ResponsePayload rp = rbi.getResponsePayload();
            for (Object o : rp.getAllResponsePayload()) {
                if (o instanceof UniqueIdentifier) {
                    uniqueIdentifier = ((UniqueIdentifier)o).getUniqueIdentifier();
                    break;
                }
            }
        }
        // Re-reads this object's cached info from the server by certName after the recertify.
        refreshInfo();
        return uniqueIdentifier;
    }

    public String reCertify(KMIPCertificateRequestTypes.CertificateRequestType certificateRequestType,
            byte certificateRequest[],
            Long requestedDuration
            ) throws NAEException, KMIPValueException, IOException {
        // Delegates with uniqueId passed as recertifiedCertificateName and with no template
        // attributes.
        return reCertify(uniqueId, certificateRequestType, certificateRequest, requestedDuration, null);
    }

    public String reCertify(KMIPCertificateRequestTypes.CertificateRequestType certificateRequestType,
            byte certificateRequest[]
            ) throws NAEException, KMIPValueException, IOException {
        // Same as the form above, with no requested duration either.
        return reCertify(uniqueId, certificateRequestType, certificateRequest, null, null);
    }

    /**
     * Needs a KMIP session, a KMIP unique id on the public key and this cert's uniqueId; the
     * checks run in that order, so the first missing one names the error.
     */
    public void link(NAEPublicKey pubKey) throws Exception {
        Connection conn;
        if ((session instanceof KMIPSession) == false || pubKey.getKmipUniqueIdentifier() == null || uniqueId == null) {
            if (!(session instanceof KMIPSession))
                throw new NAEException("link method only applies to KMIP sessions");
            else if (pubKey.getKmipUniqueIdentifier() == null)
                throw new NAEException("Public Key Unique identifier is NULL");
            else
                throw new NAEException("Certificate Unique identifier is NULL");

        }
        try{
            if(Config.s_clusterSynchronizationDelay!=0L)
                conn = NAESessionBase.getConnectionForKey(session, certName);
            else
                conn = NAESessionBase.getConnection(session);
        } catch(Exception e) {
            throw new NAEException(e);
        }
        logger.debug("Send link key request to NAE Server {}",conn.getIPAddress());
        long requestID=conn.nextRequestID();
        try {
            // Creates a PublicKey-type link from this certificate's unique id to the key's unique
            // id.
            KMIPRequest.writeLinkRequest(conn, new UniqueIdentifier(uniqueId),
                    pubKey.getKmipUniqueIdentifier(),
                    requestID,
                    KMIPLinkAttribute.LinkTypes.PublicKey);
        } catch(IOException e){
            conn.close();
            // Throw an exception only if reply fails
            try { NAESessionBase.freeConnectionImpl(session, conn, true); } catch(IOException e2) { }
            throw new NAEException("Could not write link request",e);
        }
        KMIPResponse resp = new KMIPResponse();
        ResponseMessage rm = resp.getResponseMessage(conn);
        freeKMIPConnection(conn);
        // The connection is already freed, so a failed batch result throws without touching it.
        resp.checkAllBatchResults(rm);    }

    /**
     * Retrieve the KMIP Attributes list associated with this certificate
     * @throws Exception
     */
    public  Set<String> listKMIPAttributes() throws NAEException, Exception {

        // Returns null for an invalid cert and throws for a non-KMIP session. Results are
        // collected in a set, so duplicate names appear once.
        HashSet<String> attrs=new HashSet<String>();
        if (!valid)
            return null;

        if (!(session instanceof KMIPSession)) {
            throw new NAEException("Not a KMIP Session");
        }
        Connection conn=null;
        try {
            if (Config.s_clusterSynchronizationDelay != 0L)
                conn = NAESessionBase.getConnectionForKey(session, certName);
            else
                conn = NAESessionBase.getConnection(session);
        } catch (Exception e) {
            if (conn == null)
                return null;
            freeKMIPConnection(conn);
        }
        logger.debug("Send request to NAE Server {}", conn.getIPAddress());
        long requestID = conn.nextRequestID();
        // The writer returns the batch id used below to pick out this request's reply item.
        long batchid = KMIPRequest.writeAttributeListRequest(conn, requestID, this.keyHandle);
        KMIPResponse r = new KMIPResponse();
        ResponseMessage rm = r.getResponseMessage(conn);
        freeKMIPConnection(conn);
        for (ResponseBatchItem rbi : rm.getResponseBatchItems()) {
            String idStr = new String(rbi.getBatchId().getBatchID());
            if (!idStr.equals(Long.toString(batchid)))
                continue; // not the response for this request
            // Only AttributeName payload entries are kept, stored by their name string.
            for (Object attr : rbi.getResponsePayload().getAllResponsePayload()) {
                if (attr instanceof AttributeName) {
                    AttributeName attributeName = (AttributeName) attr;
                    attrs.add(attributeName.getAttributeName().getName());
                }

            }
        }
        return attrs;
    }
    
    /**
     * KMIP activate operation. This will enable the use of this certificate and set the state to active. 
     * @return unique identifier of the certificate
     * @throws Exception
     */
    public String activate() throws Exception {

        // Sends the activate request for uniqueId, so info must have been loaded first. uniqueId
        // is then replaced with the identifier in the matching response item, if it has one.
        if (!(session instanceof KMIPSession)) {
            throw new NAEException("Not a KMIP Session");
        }
        Connection conn;
        try {
            if (Config.s_clusterSynchronizationDelay != 0L)
                conn = NAESessionBase.getConnectionForKey(session, certName);
            else
                conn = NAESessionBase.getConnection(session);
        } catch (Exception e) {
            throw new NAEException(e);
        }
        logger.debug("Send activate request to server {}", conn.getIPAddress());
        long requestID = conn.nextRequestID();
        KMIPRequest.writeActivateRequest(conn, requestID, uniqueId);
        KMIPResponse r = new KMIPResponse();
        ResponseMessage rm = r.getResponseMessage(conn);
        freeKMIPConnection(conn);
        for (ResponseBatchItem rbi : rm.getResponseBatchItems()) {
            String idStr = new String(rbi.getBatchId().getBatchID());
            // Items from other batches are skipped, and only the item matching requestID is
            // checked and read.
            if (!idStr.equals(Long.toString(requestID)))
                continue; // not the response for this batch
            KMIPResultStatuses.Statuses rs = rbi.getResultStatus().getResultStatus();
            if (rs != KMIPResultStatuses.Statuses.Success) {
                throw new NAEException("Could not revoke: " + rbi.getResultMessage().getResultMessage());
            }
            for (Object attr : rbi.getResponsePayload().getAllResponsePayload()) {
                if (attr instanceof UniqueIdentifier) {
                    uniqueId = ((UniqueIdentifier) attr).getUniqueIdentifier();
                    break;
                }
            }
        }
        return uniqueId;
    }
    /**
     * Static, XML-only CSR creation that also saves the returned CSR text to a file. A null name
     * becomes csrRequest.csr in the user's home directory. A name without the platform separator
     * is placed under the home directory too, so with home "/home/u", "req.csr" becomes
     * "/home/u/req.csr". A name with the separator, such as "out/req.csr", is used as given.
     */
    public static final String createCSR(NAESession session, CSRInformation csr, String csrFileName) throws NAEException{
    	logger.entry();
    	logger.info("csr creation request. session: "+session+" csr: "+csr +" csrName: "+csrFileName);
    	String csrData = null;
    	Connection con = null;
    	if(isNull(session) || isNull(csr)){
    		logger.error("parameters are null");
    		throw new IllegalArgumentException("Parameters can not be null");
    	}else if(isNull(csrFileName)) {
    		 csrFileName = resolveInUserHome("csrRequest.csr");
    	} else if(!containsPathSeparator(csrFileName)) {
    		// a bare file name is placed in the user's home directory
    		csrFileName = resolveInUserHome(csrFileName); 
    	}
    	logger.info("csr request name: "+csrFileName);
    	try {    	
    		// Steps run in order: connect, check, take and check an id, write, read, return the
    		// connection as healthy, then write the file.
    		con = openConnection(session);
    		checkConnection(con);
    		long requestId = nextRequestId(con);
    		checkRequestId(requestId);
    		writeCsrRequest(con, requestId, csr);
    		csrData = readCsrResponse(con, requestId);
    		// The connection is returned before the file is written, so local file I/O does not
    		// hold a pooled connection.
    		Session.freeConnectionImpl(con, false);
    		writeToFile(csrFileName, csrData);
    	}catch (NAEException e) {
			// An NAEException is rethrown as is, while any other exception becomes an NAEException
			// that carries only its message; in both cases the connection is freed as failed.
			freeConnectionQuietly(con);
			throw e;
		} catch (Exception e) {
			freeConnectionQuietly(con);
			logger.error("got exception",e);
			throw new NAEException(e.getMessage());
		}
    	logger.exit();
    	return csrData;
    }
    
    /**
     * Same as the three-argument form with the default file name in the user's home directory.
     */
    public static final String createCSR(NAESession session, CSRInformation csr) throws XMLException, IOException {
    	return createCSR(session, csr, null);
    }
    
	private static void checkConnection(Connection con)
			throws IllegalArgumentException {
		if (isNull(con)) {
			logger.error("connection is null " + con);
			throw new IllegalArgumentException("Connection can not be null");
		}
	}

	/**
	 * Checks only the platform separator from file.separator; on a system using "\", a name like
	 * "dir/x.csr" counts as bare and is placed under the home directory.
	 */
	private static boolean containsPathSeparator(String data) {
		return data.contains(System.getProperty("file.separator"));
	}

	/**
	 * trim removes all characters up to U+0020, so a name of spaces or tabs counts as blank;
	 * callers must rule out null first.
	 */
	private static boolean isBlank(String data) {
		return data.trim().length() == 0;
	}
    
	private static boolean isNull(Object item) {
		return item == null;
	}

	/**
	 * Only negative ids are rejected; zero is accepted.
	 */
	private static void checkRequestId(long requestId)
			throws IllegalArgumentException {
		if (requestId < 0) {
			logger.info("request id is : " + requestId);
			throw new IllegalArgumentException(requestId + " is not valid");
		}
	}

	/**
	 * The processor matches the reply to requestId's decimal string and returns the CSR text it
	 * extracted.
	 */
	private static String readCsrResponse(Connection con, long requestId) throws XMLException, NAEException {
		logger.entry();
		logger.info("reading response from the server. Connection: " + con + " requestId: " + requestId);
		CSRResponseProcessor response = new CSRResponseProcessor();
		response.processResponse(con, Long.toString(requestId));
		logger.exit("reading end");
		return response.getCsrData();
	}

	private static void writeCsrRequest(Connection con, long requestId,
			CSRInformation csr) throws IOException {
		logger.entry();
		logger.info("writing xml request to server");
		XMLRequestForCSR.write(con, requestId, csr);
		logger.exit("writing end");
	}

	private static long nextRequestId(Connection con) {
		return con.nextRequestID();
	}

	private static Connection openConnection(NAESession session) throws IOException, XMLException {
		return NAESessionBase.getConnection(session);
	} 
	
	/**
	 * Same flow as createCSR but for signing; the default output is signed.crt in the home
	 * directory. Here a blank name is rejected, and a null session or null signing info throws
	 * before any connection is taken.
	 */
	public static String signCSR(NAESession session, CSRSigningInfo csrSign, String signedCertFileName) throws NAEException{
		logger.entry();
		logger.info("sending request to server for signning. csrSign "+csrSign + " signedCert: "+signedCertFileName);
		Connection con = null;
		String csrSignData = null;
		if(!isNull(session) && !isNull((csrSign))) {
			if(isNull(signedCertFileName)) {
				signedCertFileName = resolveInUserHome("signed.crt");
			} else if(isBlank(signedCertFileName)) {
				throw new IllegalArgumentException("paramertes can not be null or 0 length");
			} else if(!containsPathSeparator(signedCertFileName)) {
				// a bare file name is placed in the user's home directory
				signedCertFileName = resolveInUserHome(signedCertFileName);
			}
		}else {
			logger.error("paramertes can not be null or 0 length");
			throw new IllegalArgumentException("paramertes can not be null or 0 length");
		}
		logger.info("signedCert file is: "+signedCertFileName);
		try{
			con = openConnection(session);
			checkConnection(con);
			long requestId = nextRequestId(con);
			checkRequestId(requestId);
			writeSigningRequest(con, requestId, csrSign);
			csrSignData = readSigningResponse(con, requestId);
			// Returned as healthy before the signed certificate is written to disk.
			Session.freeConnectionImpl(con, false);
			writeToFile(signedCertFileName, csrSignData);
		}catch (NAEException e) {
			freeConnectionQuietly(con);
			throw e;
		} catch (Exception e) {
			freeConnectionQuietly(con);
			logger.error("got exception",e);
			throw new NAEException(e.getMessage());
		}
		logger.exit("signing end");
		return csrSignData;
	}

	public static String signCSR(NAESession session, CSRSigningInfo csrSign) throws IOException, XMLException {
		return signCSR(session, csrSign, null);
	}

	/**
	 * Joins user.home, the platform separator and the name; with home "/home/u" and "/",
	 * "signed.crt" gives "/home/u/signed.crt".
	 */
	private static String resolveInUserHome(String fileName) {
		return System.getProperty("user.home")+System.getProperty("file.separator")+fileName;
	}

	/**
	 * Overwrites any existing file using the platform default charset. Only FileWriter's
	 * constructor can throw IOException here; PrintWriter records later write errors internally
	 * instead of throwing.
	 */
	private static void writeToFile(String fileName, String data) throws IOException {
		PrintWriter out = new PrintWriter(new FileWriter(fileName), true);
		out.write(data);
		out.close();
	}

	/**
	 * Does nothing for null, which happens when the failure came before a connection was obtained.
	 * Otherwise it frees the connection as failed and only logs a free error, so the caller's
	 * original exception is the one thrown.
	 */
	private static void freeConnectionQuietly(Connection con) {
		if(con != null){
			try {
				Session.freeConnectionImpl(con, true);
			} catch (IOException e) {
				logger.error("got exception while cleaning resources");
			}
		}
	}

	/**
	 * The reply is matched to requestId's decimal string, and the signed certificate text is
	 * returned.
	 */
	private static String readSigningResponse(Connection con, long requestId) throws XMLException, NAEException {
		logger.entry();
		logger.info("reading response from the server");
		CSRSigningResponseProcessor response = new CSRSigningResponseProcessor();
		response.processResponse(con, Long.toString(requestId));
		logger.exit("reading end");
		return response.getCertificateSignData();
	}

	/**
	 * Serializes the signing info into an XML request tagged with requestId.
	 */
	private static void writeSigningRequest(Connection con, long requestId,
			CSRSigningInfo csrSign) throws IOException {
		logger.entry();
		logger.info("writing CSR signing request to server");
		XMLRequestForCSRSignning.write(con, requestId, csrSign);
		logger.exit("writing CSR signing request end");
	}
    
}
