/*
 * Serializes client requests to a key-management server as XML byte sequences written directly to
 * an OutputStream. The tag constants are converted to bytes once, when the class loads. Most
 * top-level request writers follow the same path: check the ID and required arguments, call
 * connection.closeBatch(), take the connection's output stream, and write the opening envelope
 * tag. They then write Version and ID through writeVersionAndID and write the body, partly through
 * collaborators that write themselves, such as KeyName, AlgorithmElement, KeyPermissions and
 * CustomAttributes. Finally they write the closing tag and flush. writeCryptoRequestHeader is
 * different: it needs a sealed OperationList, hands the connection to the operations, and neither
 * closes the batch nor flushes. The smaller writers emit single fragments and leave nesting and
 * pairing to the caller.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.session.Connection;
import com.dalberex.internal.xml.XMLAuthToken;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every member is static and every field is final, so the class keeps no state between calls. Any
 * ordering or concurrency concern lies with the stream or connection passed in.
 */
public class XMLRequest 
{
    /**
     * Used to record each rejected argument just before the matching IllegalArgumentException is
     * thrown. Rejected input is therefore both logged and reported to the caller.
     */
    private static final Logger logger = LogManager.getLogger(XMLRequest.class); 

    /**
     * Each tag is converted to bytes once here, so a write copies a ready-made array instead of
     * converting a string on every request. These constants have package visibility, so other
     * classes in the package can write the same fragments.
     */
    static final byte[] versionOpenTag = DalberexProvider.toByteArray("<Version>");
    static final byte[] versionCloseTag = DalberexProvider.toByteArray("</Version>");

    static final byte[] idOpenTag = DalberexProvider.toByteArray("<ID>");
    /**
     * Some close tags carry a trailing newline inside the constant and others do not. The line
     * layout of the output therefore follows these byte arrays exactly, and writers add no
     * separators of their own.
     */
    static final byte[] idCloseTag = DalberexProvider.toByteArray("</ID>\n");

    static final byte[] ivOpenTag = DalberexProvider.toByteArray("<IV>");
    static final byte[] ivCloseTag = DalberexProvider.toByteArray("</IV>\n");

    /**
     * A self-closing element with no content. Its presence in the stream is the whole signal.
     */
    static final byte[] sendTag = DalberexProvider.toByteArray("<Send/>");

    static final byte[] dataOpenTag = DalberexProvider.toByteArray("<Data>");
    static final byte[] dataCloseTag = DalberexProvider.toByteArray("</Data>\n");

    static final byte[] dataSingleOpenTag = DalberexProvider.toByteArray("<DataSingle>");
    static final byte[] dataSingleCloseTag = DalberexProvider.toByteArray("</DataSingle>\n");

    static final byte[] messageOpenTag = DalberexProvider.toByteArray("<Message>");
    static final byte[] messageCloseTag = DalberexProvider.toByteArray("</Message>");
    static final byte[] messageSizeOpenTag = DalberexProvider.toByteArray("<MessageSize>");
    static final byte[] messageSizeCloseTag = DalberexProvider.toByteArray("</MessageSize>");

    static final byte[] sizeOpenTag = DalberexProvider.toByteArray("<Size>");
    static final byte[] sizeCloseTag = DalberexProvider.toByteArray("</Size>");

    static final byte[] nameOpenTag = DalberexProvider.toByteArray("<Name>");
    static final byte[] nameCloseTag = DalberexProvider.toByteArray("</Name>");

    static final byte[] keyDataOpenTag = DalberexProvider.toByteArray("<KeyData>");
    static final byte[] keyDataCloseTag = DalberexProvider.toByteArray("</KeyData>\n");

    static final byte[] keySizeOpenTag = DalberexProvider.toByteArray("<KeySize>");
    static final byte[] keySizeCloseTag = DalberexProvider.toByteArray("</KeySize>\n");
    static final byte[] keyVersionOpenTag = DalberexProvider.toByteArray("<KeyVersion>");
    static final byte[] keyVersionCloseTag = DalberexProvider.toByteArray("</KeyVersion>\n");
    /**
     * Both are empty flag elements. writeKeyGenRequest writes VersionedKey only when versioned is
     * true, and the info and export writers write AllVersions only when allVersions is true.
     */
    static final byte[] versionedKeyTag = DalberexProvider.toByteArray("<VersionedKey/>");
    static final byte[] allVersionsTag = DalberexProvider.toByteArray("<AllVersions/>");

    /**
     * The batch open tag ends in a newline, unlike the Data and DataSingle open tags. Content
     * written after writeBatchStart therefore starts on a fresh line.
     */
    static final byte[] batchOpenTag = DalberexProvider.toByteArray("<Batch>\n");
    static final byte[] batchCloseTag = DalberexProvider.toByteArray("</Batch>\n");

    static final byte[] keyVersionStateOpenTag = DalberexProvider.toByteArray("<KeyVersionState>");
    static final byte[] keyVersionStateCloseTag = DalberexProvider.toByteArray("</KeyVersionState>\n");

    static final byte[] certDataFormatOpenTag = DalberexProvider.toByteArray("<CertificateDataFormat>\n");
    static final byte[] certDataFormatCloseTag = DalberexProvider.toByteArray("</CertificateDataFormat>\n");

    /**
     * The request envelope tags are private, so only the writers in this class open and close
     * top-level requests. Most end in a newline, but the KeyVersionGenRequest and KeyUsageRequest
     * tags do not.
     */
    private static final byte[] cryptoRequestOpenTag = DalberexProvider.toByteArray("<CryptoRequest>\n");
    private static final byte[] cryptoRequestCloseTag = DalberexProvider.toByteArray("</CryptoRequest>\n");
    private static final byte[] keyGenRequestOpenTag = DalberexProvider.toByteArray("<KeyGenRequest>\n");
    private static final byte[] keyGenRequestCloseTag = DalberexProvider.toByteArray("</KeyGenRequest>\n");
    private static final byte[] keyDelRequestOpenTag = DalberexProvider.toByteArray("<KeyDelRequest>\n");
    private static final byte[] keyDelRequestCloseTag = DalberexProvider.toByteArray("</KeyDelRequest>\n");
    private static final byte[] keyQueryRequestOpenTag = DalberexProvider.toByteArray("<KeyQueryRequest>\n");
    private static final byte[] keyQueryRequestCloseTag = DalberexProvider.toByteArray("</KeyQueryRequest>\n");
    private static final byte[] keyExportRequestOpenTag = DalberexProvider.toByteArray("<KeyExportRequest>\n");
    private static final byte[] keyExportRequestCloseTag = DalberexProvider.toByteArray("</KeyExportRequest>\n");
    private static final byte[] keyCertExportRequestOpenTag = DalberexProvider.toByteArray("<KeyCertificateExportRequest>\n");
    private static final byte[] keyCertExportRequestCloseTag = DalberexProvider.toByteArray("</KeyCertificateExportRequest>\n");
    private static final byte[] caExportRequestOpenTag = DalberexProvider.toByteArray("<CAExportRequest>\n");
    private static final byte[] caExportRequestCloseTag = DalberexProvider.toByteArray("</CAExportRequest>\n");
    private static final byte[] keyImportRequestOpenTag = DalberexProvider.toByteArray("<KeyImportRequest>\n");
    private static final byte[] keyImportRequestCloseTag = DalberexProvider.toByteArray("</KeyImportRequest>\n");
    private static final byte[] keyCloneRequestOpenTag = DalberexProvider.toByteArray("<KeyCloneRequest>\n");
    private static final byte[] keyCloneRequestCloseTag = DalberexProvider.toByteArray("</KeyCloneRequest>\n");
    private static final byte[] keyModifyRequestOpenTag = DalberexProvider.toByteArray("<KeyModifyRequest>\n");
    private static final byte[] keyModifyRequestCloseTag = DalberexProvider.toByteArray("</KeyModifyRequest>\n");
    private static final byte[] keyInfoRequestOpenTag = DalberexProvider.toByteArray("<KeyInfoRequest>\n");
    private static final byte[] keyInfoRequestCloseTag = DalberexProvider.toByteArray("</KeyInfoRequest>\n");
    private static final byte[] randGenRequestOpenTag = DalberexProvider.toByteArray("<RandGenRequest>\n");
    private static final byte[] randGenRequestCloseTag = DalberexProvider.toByteArray("</RandGenRequest>\n");
    private static final byte[] authRequestOpenTag = DalberexProvider.toByteArray("<AuthRequest>\n");
    private static final byte[] authRequestCloseTag = DalberexProvider.toByteArray("</AuthRequest>\n");
    private static final byte[] versionRequestOpenTag = DalberexProvider.toByteArray("<VersionRequest>\n");
    private static final byte[] versionRequestCloseTag = DalberexProvider.toByteArray("</VersionRequest>\n");
    private static final byte[] keyVersionGenRequestOpenTag = DalberexProvider.toByteArray("<KeyVersionGenRequest>");
    private static final byte[] keyVersionGenRequestCloseTag = DalberexProvider.toByteArray("</KeyVersionGenRequest>");
    private static final byte[] replImportRequestOpenTag = DalberexProvider.toByteArray("<ReplImportRequest>\n");
    private static final byte[] replImportRequestCloseTag = DalberexProvider.toByteArray("</ReplImportRequest>\n");
    private static final byte[] keyVersionModifyRequestOpenTag = DalberexProvider.toByteArray("<KeyVersionModifyRequest>\n");
    private static final byte[] keyVersionModifyRequestCloseTag = DalberexProvider.toByteArray("</KeyVersionModifyRequest>\n");
    private static final byte[] replExportRequestOpenTag = DalberexProvider.toByteArray("<ReplExportRequest>\n");
    private static final byte[] replExportRequestCloseTag = DalberexProvider.toByteArray("</ReplExportRequest>\n");
    private static final byte[] recordEventRequestOpenTag = DalberexProvider.toByteArray("<RecordEventRequest>\n");
    private static final byte[] recordEventRequestCloseTag = DalberexProvider.toByteArray("</RecordEventRequest>\n");

    /**
     * The message version is a fixed literal inside the tag bytes. writeVersionRequest writes it
     * ahead of the ID.
     */
    private static final byte[] messageVersionTag = DalberexProvider.toByteArray("<MessageVersion>1.0</MessageVersion>");
    private static final byte[] versionListOpenTag = DalberexProvider.toByteArray("<VersionList>");
    private static final byte[] versionListCloseTag = DalberexProvider.toByteArray("</VersionList>\n");
    private static final byte[] versionItemOpenTag = DalberexProvider.toByteArray("<Version>");
    private static final byte[] versionItemCloseTag = DalberexProvider.toByteArray("</Version>\n");

    /**
     * These are flag elements with no content. RandomKey stands in for a key name in the generate
     * and import requests when the caller passes no KeyName.
     */
    private static final byte[] randomKeyTag = DalberexProvider.toByteArray("<RandomKey/>\n");
    private static final byte[] exportableTag = DalberexProvider.toByteArray("<Exportable/>\n");
    private static final byte[] deletableTag = DalberexProvider.toByteArray("<Deletable/>\n");
    private static final byte[] deleteAllCustomAttributesTag = DalberexProvider.toByteArray("<DeleteAllCustomAttributes/>\n");
    private static final byte[] deleteCustomAttributeOpenTag = DalberexProvider.toByteArray("<DeleteCustomAttribute>\n");
    private static final byte[] deleteCustomAttributeCloseTag = DalberexProvider.toByteArray("</DeleteCustomAttribute>\n");
    private static final byte[] formatOpenTag = DalberexProvider.toByteArray("<Format>");
    private static final byte[] formatCloseTag = DalberexProvider.toByteArray("</Format>\n");
    private static final byte[] wrapFormatOpenTag = DalberexProvider.toByteArray("<WrapFormat>");
    private static final byte[] wrapFormatCloseTag = DalberexProvider.toByteArray("</WrapFormat>\n");
    private static final byte[] wrapPublicKeyOpenTag = DalberexProvider.toByteArray("<WrapPublicKey>\n");
    private static final byte[] wrapPublicKeyCloseTag = DalberexProvider.toByteArray("</WrapPublicKey>\n");
    /**
     * The Password element holds the Base64 text of the password bytes, not the password itself.
     * See the export and import writers.
     */
    private static final byte[] passwordOpenTag = DalberexProvider.toByteArray("<Password>");
    private static final byte[] passwordCloseTag = DalberexProvider.toByteArray("</Password>\n");
    private static final byte[] keyUsageRequestOpenTag = DalberexProvider.toByteArray("<KeyUsageRequest>");
    private static final byte[] keyUsageRequestCloseTag = DalberexProvider.toByteArray("</KeyUsageRequest>");

    /**
     * Used only by writeTweak, which writes the algorithm element before the data element.
     */
    static final byte[] tweakDataOpenTag = DalberexProvider.toByteArray("<TweakData>");
    static final byte[] tweakDataCloseTag = DalberexProvider.toByteArray("</TweakData>");
    static final byte[] tweakAlgorithmOpenTag = DalberexProvider.toByteArray("<TweakAlgorithm>");
    static final byte[] tweakAlgorithmCloseTag = DalberexProvider.toByteArray("</TweakAlgorithm>");

    /**
     * Escapes XML markup characters so the value is written as character data
     */
    static String escapeXml(String value) {
        // Null passes through as null, not as an empty string. A caller with a null value
        // therefore forwards null to DalberexProvider.toByteArray.
        if (value == null) {
            return null;
        }
        // The builder starts at the input length and grows when an entity replaces a character.
        // For example "a&b" becomes "a&amp;b", seven characters from three.
        StringBuilder sb = new StringBuilder(value.length());
        // The method walks one char at a time and replaces the five XML-reserved characters with
        // entities. Every other character, including control characters, is copied unchanged.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    /**
     * Writes the ID and version information
     */
    public static void writeVersionAndID(OutputStream os, long id, String version, boolean writeVersion)
    throws IOException
    {       
        // When writeVersion is false the version argument is never read, so callers may pass null,
        // as writeVersionRequest does. The ID is written in both cases and this method does no
        // range check of its own. A negative ID would print with a minus sign, which is why the
        // request writers reject it before calling here.
        if (writeVersion) {
            os.write(versionOpenTag);
            os.write(DalberexProvider.toByteArray(version));
            os.write(versionCloseTag);	           
        }
        os.write(idOpenTag); 
        os.write(DalberexProvider.toByteArray(Long.toString(id))); 
        os.write(idCloseTag); 	   
    }

    /**
     * <Data>
     */
    public static void writeDataStart(OutputStream os) 
    throws IOException
    {
        // The method writes only the opening tag. The caller must later call writeDataEnd on the
        // same stream, because nothing here tracks nesting.
        os.write(dataOpenTag); 
    }

    /**
     * </Data>
     */
    public static void writeDataEnd(OutputStream os) 
    throws IOException
    {
        // Closes an element opened by writeDataStart. The close tag's trailing newline puts the
        // next element on its own line.
        os.write(dataCloseTag); 
    }

    /**
     * <DataSingle>
     */
    public static void writeDataSingleStart(OutputStream os) 
    throws IOException
    {
        // Same contract as writeDataStart: the caller must pair it with writeDataSingleEnd.
        os.write(dataSingleOpenTag); 
    }

    /**
     * </DataSingle>
     */
    public static void writeDataSingleEnd(OutputStream os) 
    throws IOException
    {
        // Closes the element opened by writeDataSingleStart, with a trailing newline.
        os.write(dataSingleCloseTag); 
    }

    /**
     * <Batch>
     */
    public static void writeBatchStart(OutputStream os) 
    throws IOException
    {
        // The caller must pair it with writeBatchEnd. Request writers call connection.closeBatch()
        // before they write anything, so their envelopes are never written inside a batch opened
        // here on the same connection.
        os.write(batchOpenTag); 
    }

    /**
     * </Batch>
     */
    public static void writeBatchEnd(OutputStream os) 
    throws IOException
    {
        // Closes a batch opened with writeBatchStart.
        os.write(batchCloseTag); 
    }
    /**
     * <Send/>
     */
    public static void writeSend(OutputStream os) 
    throws IOException
    {
        // Writes the empty Send element, whose presence alone is the signal.
        os.write(sendTag); 
    }

    /**
     * Writes an Initialization vector to the output
     * <IV>12345678</IV>
     */
    public static void writeIV(Connection connection, byte iv[])
    throws IOException
    {
        // This overload writes the IV bytes exactly as given, with no hex encoding, between the IV
        // tags. The OutputStream overload below hex-encodes instead. Java picks between the two by
        // the static type of the first argument.
        OutputStream os = connection.getOutputStream();
        os.write(ivOpenTag); 
        os.write(iv); 
        os.write(ivCloseTag); 	   
    }

    /**
     * Writes an Initialization vector to the output, hex encoded
     */
    public static void writeIV(OutputStream os, byte iv[])
    throws IOException
    {
        os.write(ivOpenTag); 
        // Each IV byte becomes two hex characters, so an 8-byte IV appears as 16 characters inside
        // the element.
        os.write(DalberexProvider.toByteArray(DalberexProvider.byteArray2Hex(iv)));  
        os.write(ivCloseTag); 	   
    }

    /**
     * Writes a size of binary data that is coming
     * <Size>56</Size>
     */    
    public static void writeSize(OutputStream os, long size)
    throws IOException
    {
        // The digits are built right to left at the end of a 128-byte buffer. The largest long
        // value has 19 decimal digits, so the buffer cannot overflow.
        byte buf[] = new byte[128]; 
        byte digit;
        int i = buf.length - 1;

        // The check runs before the open tag is written. A negative size therefore throws without
        // leaving a partial Size element on the stream.
        if (size < 0) {
            logger.error("Invalid size: {}", new Object[] { size } );
            throw new IllegalArgumentException("Invalid size:" + size);
        }

        os.write(sizeOpenTag);

        // Zero needs its own branch because the loop below would produce no digits at all. This
        // branch places a single '0' in the last slot.
        if (size == 0) {
            buf[i--] = (byte)'0';
        }
        else {
            // Each pass stores the lowest digit and drops it. Subtracting the digit before
            // dividing does not change the result of integer division. For 56: the digit 6 goes
            // into slot 127 and size becomes 5, then the digit 5 goes into slot 126 and size
            // becomes 0. That leaves i at 125.
            while (size > 0) {
                digit = (byte)(size % 10);
                buf[i--] = (byte)(digit + '0');
                size = size - digit;
                size = size / 10;
            }
        }
        // The loop leaves i one slot before the first digit, so the increment points it at that
        // digit. For 56 it moves to 126, and the write covers slots 126 and 127, which give "56".
        i++;
        os.write(buf, i, buf.length - i);
        os.write(sizeCloseTag);
    }

    /**
     * Writes a crypto message
     * <Message>encodedMessage</Message>
     */    
    public static void writeCryptoMessage(OutputStream os, String message)
    throws IOException
    {
        // Both null and empty messages are rejected before any bytes are written. The text that
        // passes is written as given, without passing through escapeXml.
        if (message == null || message.length() == 0) {
            logger.error("Null message");
            throw new IllegalArgumentException("Null message");
        }

        os.write(messageOpenTag);
        os.write(DalberexProvider.toByteArray(message));
        os.write(messageCloseTag);
    }


    /**
     * Writes the tweak as a TweakAlgorithm element followed by a TweakData element, and both
     * values must be non-empty. The data is checked only after the algorithm element has been
     * written. An empty tweakData therefore throws with TweakAlgorithm already on the stream.
     */
    public static void writeTweak(OutputStream os, String tweakAlgo, String tweakData)
    throws IOException
    {
        if (tweakAlgo == null || tweakAlgo.length() == 0) {
            logger.error("Null tweakAlgo");
            throw new IllegalArgumentException("Null tweakAlgo");
        }

        os.write(tweakAlgorithmOpenTag);
        os.write(DalberexProvider.toByteArray(tweakAlgo));
        os.write(tweakAlgorithmCloseTag);

        if (tweakData == null || tweakData.length() == 0) {
            logger.error("Null tweakData");
            throw new IllegalArgumentException("Null tweakData");
        }

        os.write(tweakDataOpenTag);

        os.write(DalberexProvider.toByteArray(tweakData));
        os.write(tweakDataCloseTag);
    }



    /**
     * Write crypto request: the version, the ID and the sealed operations,
     * enclosed in <CryptoRequest> tags
     */
    public static void writeCryptoRequestHeader(Connection connection, long id, OperationList ops, String version, boolean writeVersion)
    throws IOException
    {       
        // The sealed flag is read directly from the OperationList. The check comes before anything
        // is written, so an unsealed list leaves the stream untouched.
        if (!ops.sealed) {
            logger.error("Can not use unsealed operations. Please call Operations.seal()");
            throw new IllegalArgumentException("Can not use unsealed operations. Please call Operations.seal()");
        }

        // Unlike the other request writers, this one does not call closeBatch and does not flush.
        // ops.write receives the whole connection rather than the stream, and its output lands
        // between the ID and the closing CryptoRequest tag.
        OutputStream os = connection.getOutputStream();
        os.write(cryptoRequestOpenTag);
        writeVersionAndID(os, id, version, writeVersion);
        ops.write(connection);
        os.write(cryptoRequestCloseTag);
    }

    /**
     * Write key generation request
     * <KeyGenRequest>
     *   <Version>version</Version>
     *   <ID>xyz</ID>
     *   <KeyName>xyz</KeyName> (or <RandomKey/> if no name is given)
     *   <Algorithm>DES<Algorithm>
     *   <KeySize>56</KeySize>
     *   <Exportable/>
     *   <Deletable/>
     *   <CustomAttributes>
     *   </CustomAttributes>
     *   <VersionedKey/>
     * </KeyGenRequest>
     */
    public static void writeKeyGenRequest(Connection connection, long id, KeyName keyName, int keyLength,
            AlgorithmElement algorithmName, 
            KeyPermissions permissions,
            boolean exportable, boolean deletable,
            boolean versioned,
            CustomAttributes attrs,
            String version, boolean writeVersion)
    throws IOException
    {       
        // The ID check runs first, then the algorithm check. Both happen before closeBatch, so a
        // rejected argument leaves the connection exactly as it was.
        if (id < 0) {
            logger.error("Negative ID: {}", new Object[] { id });
            throw new IllegalArgumentException("Negative ID: " + id);
        }

        // The key name may be null here because RandomKey replaces it, but the algorithm element
        // is required.
        if (algorithmName == null) {
            logger.error("Null algorithm name");
            throw new IllegalArgumentException("Null algorithm name");
        }

        // Close off any pending processing before proceeding
        connection.closeBatch();

        OutputStream os = connection.getOutputStream();
        os.write(keyGenRequestOpenTag);
        writeVersionAndID(os, id, version, writeVersion);

        // A null KeyName asks for a randomly named key: the empty RandomKey element takes the
        // place of the name.
        if (keyName == null) {
            os.write(randomKeyTag);
        }
        else {
            keyName.write(os);
        }

        // The body order is name, algorithm, optional KeySize, Exportable and Deletable flags,
        // permissions, custom attributes and finally VersionedKey. writeKeyImportRequest uses the
        // same name, algorithm and key-size prefix.
        algorithmName.write(os);
        // This writes nothing when keyLength is zero or negative, so the KeySize element is
        // optional in the request.
        XMLRequest.writeKeyLength(os, keyLength);
        // Each flag element is written only when its boolean is true. With both false nothing
        // appears between the algorithm or key size and the permissions.
        writePermissions(os, exportable, deletable);

        if (permissions != null) {
            permissions.write(os);
        }
        if (attrs != null) {
            attrs.write(os);
        }

        // VersionedKey is the last element before the close tag, and it is written only when
        // versioned is true.
        if (versioned) {
            os.write(versionedKeyTag);
        }

        os.write(keyGenRequestCloseTag);
        os.flush(); // This forces the response output
    }

    /**
     * Method to write out the size of a key 
     * 
     * @param os the output stream
     * @param keyLength the key size
     * @throws IOException if I/O error occurs
     */
    public static void writeKeyLength(OutputStream os, int keyLength) throws IOException {       
        // Write out keyLength as <KeySize> keysize </KeySize>
        if (keyLength <= 0) {
            // Caller wants us to use default
            return;
        }
        // Reached only for a positive length. For 256 the output is <KeySize>256</KeySize>
        // followed by a newline. For 0 or -1 the method has already returned without writing.
        os.write(keySizeOpenTag);
        os.write(DalberexProvider.toByteArray(Integer.toString(keyLength)));
        os.write(keySizeCloseTag);
    }

    /**
     * Write key delete request
     * <KeyDelRequest>
     *   <Version>version</Version>
     *   <ID>xyz</ID>
     *   <KeyName>xyz</KeyName> 
     * </KeyDelRequest>
     */
    public static void writeKeyDelRequest(Connection connection, long id, KeyName keyName,
            String version, boolean writeVersion)
    throws IOException
    {       
        // A delete names exactly one key, so unlike key generation a null name is rejected instead
        // of being replaced by RandomKey.
        if (id < 0) {
            logger.error("Negative ID: {}", new Object[] { id });
            throw new IllegalArgumentException("Negative ID: " + id);
        }

        if (keyName == null) {
            logger.error("Null key name");
            throw new IllegalArgumentException("Null key name");
        }

        // Close off any pending processing before proceeding
        connection.closeBatch();

        OutputStream os = connection.getOutputStream();
        os.write(keyDelRequestOpenTag);
        writeVersionAndID(os, id, version, writeVersion);

        keyName.write(os);
        os.write(keyDelRequestCloseTag);
        os.flush(); // This forces the response output
    }

    /**
     * Builds a KeyInfoRequest that names one key and optionally selects all of its versions or a
     * single version.
     */
    public static void writeKeyInfoRequest(Connection connection, long id, 
            KeyName keyName,
            int keyVersion, 
            boolean allVersions,
            String version, boolean writeVersion)
    throws IOException
    {       
        if (id < 0) {
            logger.error("Negative ID: {}", new Object[] { id });
            throw new IllegalArgumentException("Negative ID: " + id);
        }

        if (keyName == null) {
            logger.error("Null key name");
            throw new IllegalArgumentException("Null key name");
        }

        // Close off any pending processing before proceeding
        connection.closeBatch();

        OutputStream os = connection.getOutputStream(); 
        os.write(keyInfoRequestOpenTag);
        writeVersionAndID(os, id, version, writeVersion);

        keyName.write(os);

        // allVersions takes precedence, so keyVersion is ignored when it is true. Otherwise a
        // version below 1 is left out: keyVersion 3 writes <KeyVersion>3</KeyVersion>, while 0 or
        // -1 writes no version element at all.
        if (allVersions) {
            os.write(allVersionsTag);
        }
        else if (keyVersion >= 1) {
            os.write(keyVersionOpenTag);
            os.write(DalberexProvider.toByteArray(Integer.toString(keyVersion)));
            os.write(keyVersionCloseTag);           
        }

        os.write(keyInfoRequestCloseTag);
        os.flush(); // This forces the response output 	   
    }

    /**
     * Send recordEvent request to server.
     */
    public static void writeRecordEventRequest(Connection connection, long id, String message,
            String version, boolean writeVersion)
    throws IOException
    {       
        // Sends a RecordEventRequest holding a message size and the escaped message text. An empty
        // message is rejected along with a null one.
        if (id < 0) {
            logger.error("Negative ID: {}", new Object[] { id });
            throw new IllegalArgumentException("Negative ID: " + id);
        }

        if (message == null || message.length() == 0) {
            logger.error("Null message");
            throw new IllegalArgumentException("Null message");           
        }

        // Close off any pending processing before proceeding
        connection.closeBatch();

        OutputStream os = connection.getOutputStream();
        os.write(recordEventRequestOpenTag);
        writeVersionAndID(os, id, version, writeVersion);

        // MessageSize comes before Message. It is computed from the unescaped string.
        os.write(messageSizeOpenTag);
        // The size is the character count of the unescaped message, not of what is written. For
        // "a<b" it is 3, while the Message element holds "a&lt;b", which is six characters.
        os.write(DalberexProvider.toByteArray(Integer.toString(message.length())));
        os.write(messageSizeCloseTag);

        // The message text is written as escaped XML character data
        os.write(messageOpenTag);
        os.write(DalberexProvider.toByteArray(escapeXml(message)));
        os.write(messageCloseTag);

        os.write(recordEventRequestCloseTag);
        os.flush(); // This forces the response output 	   
    }

    /**
     * Write key version modify request
     * <KeyVersionModifyRequest>
     *   <Version>version</Version>
     *   <ID>id</ID>
     *   <KeyName>keyname</KeyName>
     *   <KeyVersion>version</KeyVersion>
     *   <KeyVersionState>state</KeyVersionState>
     * </KeyVersionModifyRequest>
     */
    public static void writeKeyVersionModifyRequest(Connection connection, long id, 
            KeyName keyName, 
            int keyVersion,
            String versionState,
            String version, 
            boolean writeVersion)
    throws IOException
    {       
        // Builds a KeyVersionModifyRequest that sets the state of one version of a named key.
        if (id < 0) {
            logger.error("Negative ID: {}", new Object[] { id });
            throw new IllegalArgumentException("Negative ID: " + id);
        }

        if (keyName == null) {
            logger.error("Null key name");
            throw new IllegalArgumentException("Null key name");      	    
        }

        // Close off any pending processing before proceeding
        connection.closeBatch();

        OutputStream os = connection.getOutputStream();
        os.write(keyVersionModifyRequestOpenTag);
        writeVersionAndID(os, id, version, writeVersion);

        keyName.write(os); 

        // Unlike the info and export requests, this writer puts keyVersion into the request
        // whatever its value, including 0 or a negative number.
        os.write(keyVersionOpenTag);
        os.write(DalberexProvider.toByteArray(Integer.toString(keyVersion)));
        os.write(keyVersionCloseTag);   

        os.write(keyVersionStateOpenTag);
        // The state string is escaped, and versionState is not null-checked. escapeXml returns
        // null for null, which is then passed to toByteArray.
        os.write(DalberexProvider.toByteArray(escapeXml(versionState)));
        os.write(keyVersionStateCloseTag);

        os.write(keyVersionModifyRequestCloseTag);
        os.flush(); // This forces the response output        
    }

    /**
     * Write key modify request
     * <KeyModifyRequest>
     *   <Version>version</Version>
     *   <ID>id</ID>
     *   <KeyName>keyname</KeyName>
     *   <DeleteAllCustomAttributes/>
     *   <DeleteCustomAttribute>
     *     <Name>name</Name>
     *   </DeleteCustomAttribute>
     *   <CustomAttributes>
     *   </CustomAttributes>
     * </KeyModifyRequest>
     */
    public static void writeKeyModifyRequest(Connection connection, long id, KeyName keyName, 
            boolean deleteAll,
            String[] attrsToDelete,
            CustomAttributes attrsToAdd,
            String version, 
            boolean writeVersion)
    throws IOException
    {       
        if (id < 0) {
            logger.error("Negative ID: {}", new Object[] { id });
            throw new IllegalArgumentException("Negative ID: " + id);
        }

        if (keyName == null) {
            logger.error("Null key name");
            throw new IllegalArgumentException("Null key name");      
        }

        // Close off any pending processing before proceeding
        connection.closeBatch();

        OutputStream os = connection.getOutputStream();
        os.write(keyModifyRequestOpenTag);
        writeVersionAndID(os, id, version, writeVersion);

        keyName.write(os);

        // deleteAll takes precedence. When it is true, attrsToDelete is ignored entirely, even if
        // it holds names.
        if (deleteAll) {
            os.write(deleteAllCustomAttributesTag);
        }
        else if (attrsToDelete != null && attrsToDelete.length != 0) {

            // Write only custom attributes we want to delete
            os.write(deleteCustomAttributeOpenTag);
            // Every name goes inside a single DeleteCustomAttribute wrapper, as a sequence of Name
            // elements. A null or empty array writes no wrapper at all.
            for (int i = 0; i < attrsToDelete.length; ++i) {
                os.write(nameOpenTag);
                // Each name is escaped, so "a&b" is sent as "a&amp;b".
                os.write(DalberexProvider.toByteArray(escapeXml(attrsToDelete[i])));
                os.write(nameCloseTag);
            }
            os.write(deleteCustomAttributeCloseTag);
        }

        // If caller is adding to the custom attributes
        if (attrsToAdd != null) {
            attrsToAdd.write(os);
        }

        os.write(keyModifyRequestCloseTag);
        os.flush(); // This forces the response output 	   
    }

    /**
     * Builds a ReplExportRequest holding the version, the ID and one key name. The name is
     * required.
     */
    public static void writeReplExportRequest(Connection connection, long id, KeyName keyName,
            String version, 
            boolean writeVersion)
    throws IOException
    {       
        if (id < 0) {
            logger.error("Negative ID: {}", new Object[] { id });
            throw new IllegalArgumentException("Negative ID: " + id);
        }

        if (keyName == null) {
            logger.error("Null key name");
            throw new IllegalArgumentException("Null key name");      
        }

        // Close off any pending processing before proceeding
        connection.closeBatch();

        OutputStream os = connection.getOutputStream(); 
        os.write(replExportRequestOpenTag);
        writeVersionAndID(os, id, version, writeVersion);
        keyName.write(os);

        os.write(replExportRequestCloseTag);
        os.flush(); // This forces the response output     
    }

    /**
     * Builds a ReplImportRequest that carries caller-supplied key data.
     */
    public static void writeReplImportRequest(Connection connection, long id, byte[] keyData,
            String version,
            boolean writeVersion)
    throws IOException
    {       
        if (id < 0) {
            logger.error("Negative ID: {}", new Object[] { id });
            throw new IllegalArgumentException("Negative ID: " + id);
        }
        // keyData must be non-null, and its bytes are written between the KeyData tags exactly as
        // given, with no escaping or encoding.
        if (keyData == null) {
            logger.error("Null key data");
            throw new IllegalArgumentException("Null key data");      
        }

        // Close off any pending processing before proceeding
        connection.closeBatch();

        OutputStream os = connection.getOutputStream();
        os.write(replImportRequestOpenTag);        
        writeVersionAndID(os, id, version, writeVersion);

        os.write(keyDataOpenTag);
        os.write(keyData);
        os.write(keyDataCloseTag);     

        os.write(replImportRequestCloseTag);
        os.flush(); // This forces the response output     
    }

    /**
     * Builds a CAExportRequest. The certificate authority name is required and is written by the
     * CANameElement itself.
     */
    public static void writeCAExportRequest(Connection connection, long id, CANameElement caName,
            String version,
            boolean writeVersion)
    throws IOException
    {
        if (id < 0) {
            logger.error("Negative ID: {}", new Object[] { id });
            throw new IllegalArgumentException("Negative ID: " + id);
        }
        if (caName == null) {
            logger.error("Null cert authority name");
            throw new IllegalArgumentException("Null cert authority name");
        }

        // Close off any pending processing before proceeding
        connection.closeBatch();

        OutputStream os = connection.getOutputStream();
        os.write(caExportRequestOpenTag);        
        writeVersionAndID(os, id, version, writeVersion);

        caName.write(os);

        os.write(caExportRequestCloseTag);
        os.flush(); // This forces the response output 	   
    }

    /**
     * Builds a KeyCertificateExportRequest. The certificate is identified by a KeyName, and that
     * name is required.
     */
    public static void writeKeyCertificateExportRequest(Connection connection, long id, 
            KeyName certName, 
            String version,
            boolean writeVersion)
    throws IOException
    {       
        if (id < 0) {
            logger.error("Negative ID: {}", new Object[] { id });
            throw new IllegalArgumentException("Negative ID: " + id);
        }

        if (certName == null) {
            logger.error("Null cert name");
            throw new IllegalArgumentException("Null cert name");
        }

        // Close off any pending processing before proceeding
        connection.closeBatch();

        OutputStream os = connection.getOutputStream();
        os.write(keyCertExportRequestOpenTag);        
        writeVersionAndID(os, id, version, writeVersion);
        certName.write(os);

        os.write(keyCertExportRequestCloseTag);
        os.flush(); // This forces the response output
    }

    /**
     * Builds a KeyExportRequest with optional version selection, output format and password.
     */
    public static void writeKeyExportRequest(Connection connection, long id, KeyName keyName,
            int keyVersion,
            boolean allVersions,
            String format,
            String password,
            String version,
            boolean writeVersion)
    throws IOException
    {       
        if (id < 0) {
            logger.error("Negative ID: {}", new Object[] { id });
            throw new IllegalArgumentException("Negative ID: " + id);
        }

        if (keyName == null) {
            logger.error("Null key name");
            throw new IllegalArgumentException("Null key name");      
        }

        // Close off any pending processing before proceeding
        connection.closeBatch();

        OutputStream os = connection.getOutputStream(); 
        os.write(keyExportRequestOpenTag);
        writeVersionAndID(os, id, version, writeVersion);

        keyName.write(os);

        // Same version selection as writeKeyInfoRequest: allVersions wins, and versions below 1
        // are left out.
        if (allVersions) {
            os.write(allVersionsTag);
        }
        else if (keyVersion >= 1) {
            os.write(keyVersionOpenTag);
            os.write(DalberexProvider.toByteArray(Integer.toString(keyVersion)));
            os.write(keyVersionCloseTag);           
        }

        // The password is nested under the format check. A password passed with a null format is
        // therefore never written.
        if (format != null) {
            os.write(formatOpenTag);
            os.write(DalberexProvider.toByteArray(escapeXml(format)));
            os.write(formatCloseTag);

            if (password != null) {
                // Password is written as a base64 encoded string
                os.write(passwordOpenTag);
                // The password string is turned into bytes and then Base64-encoded. The element
                // holds only ASCII text, so its content needs no XML escaping.
                String base64Password = Base64.encodeBytes(DalberexProvider.toByteArray(password));
                os.write(DalberexProvider.toByteArray(base64Password));      
                os.write(passwordCloseTag);
            }
        }

        os.write(keyExportRequestCloseTag);
        os.flush(); // This forces the response output 	   
    }

    /**
     * Builds a key-wrapping export request that carries a caller-supplied public key and an
     * optional wrap format.
     */
    public static void writeKeyWrapRequest(Connection connection, long id,
            KeyName keyName,
            String wrapFormat, 
            String version, 
            boolean writeVersion, byte[] wrapKey) 
            throws IOException {
        if (id < 0) {
            logger.error("Negative ID: {}", new Object[] { id });
            throw new IllegalArgumentException("Negative ID: " + id);
        }
        if (keyName == null) {
            logger.error("Null key name");
            throw new IllegalArgumentException("Null key name");
        }

        // Close off any pending processing before proceeding
        connection.closeBatch();

        OutputStream os = connection.getOutputStream();
        // The wrap request is framed with the same KeyExportRequest envelope as a plain export. It
        // is told apart from a plain export by the WrapPublicKey element in its body.
        os.write(keyExportRequestOpenTag);
        writeVersionAndID(os, id, version, writeVersion);

        keyName.write(os);

        // The wrapping key bytes are written as given. They come before the optional WrapFormat
        // element.
        os.write(wrapPublicKeyOpenTag);
        os.write(wrapKey);
        os.write(wrapPublicKeyCloseTag);
        
        if (wrapFormat != null) {
            os.write(wrapFormatOpenTag);
            os.write(DalberexProvider.toByteArray(escapeXml(wrapFormat)));
            os.write(wrapFormatCloseTag);
        }

        os.write(keyExportRequestCloseTag);
        os.flush(); // This forces the response output 
    }

    /**
     * Builds a KeyVersionGenRequest for a named key. Its envelope tags carry no trailing newline,
     * unlike most other request envelopes.
     */
    public static void writeKeyVersionGenRequest(Connection connection, long id, KeyName keyName,             
            String version,
            boolean writeVersion)
    throws IOException
    {       
        if (id < 0) {
            logger.error("Negative ID: {}", new Object[] { id });
            throw new IllegalArgumentException("Negative ID: " + id);
        }

        if (keyName == null) {
            logger.error("Null key name");
            throw new IllegalArgumentException("Null key name");      
        }

        // Close off any pending processing before proceeding
        connection.closeBatch();

        OutputStream os = connection.getOutputStream();   
        os.write(keyVersionGenRequestOpenTag);
        writeVersionAndID(os, id, version, writeVersion);

        keyName.write(os); 

        os.write(keyVersionGenRequestCloseTag);
        os.flush(); // This forces the response output     
    }

    /**
     * Builds a KeyCloneRequest that names a source key and a new key, and both names are required.
     */
    public static void writeKeyCloneRequest(Connection connection, long id, KeyName keyName, KeyName newKeyName,
            String version,
            boolean writeVersion)
    throws IOException
    {       
        if (id < 0) {
            logger.error("Negative ID: {}", new Object[] { id });
            throw new IllegalArgumentException("Negative ID: " + id);
        }

        if (keyName == null) {
            logger.error("Null key name");
            throw new IllegalArgumentException("Null key name");      
        }
        if (newKeyName == null) {
            logger.error("Null new key name");
            throw new IllegalArgumentException("Null new key name");      
        }

        // Close off any pending processing before proceeding
        connection.closeBatch();

        OutputStream os = connection.getOutputStream();   
        os.write(keyCloneRequestOpenTag);
        writeVersionAndID(os, id, version, writeVersion);

        keyName.write(os); 
        // The source name is written first through the one-argument write. The new name follows
        // through write(os, true).
        newKeyName.write(os, true);

        os.write(keyCloneRequestCloseTag);
        os.flush(); // This forces the response output     
    }

    /**
     * Builds a KeyImportRequest. Its name, algorithm and key-size prefix matches
     * writeKeyGenRequest, followed by an optional password, the key data, the flags, the
     * permissions and the custom attributes.
     */
    public static void writeKeyImportRequest(Connection connection, long id, KeyName keyName,
            int keyLength,
            AlgorithmElement algorithmName,
            byte keyData[],
            String password,
            KeyPermissions permissions,
            boolean exportable, boolean deletable,
            CustomAttributes attrs,
            String version,
            boolean writeVersion)
    throws IOException
    {       
        if (id < 0) {
            logger.error("Negative ID: {}", new Object[] { id });
            throw new IllegalArgumentException("Negative ID: " + id);
        }

        if (algorithmName == null) {
            logger.error("Null algorithm");
            throw new IllegalArgumentException("Null algorithm");      
        }

        // Close off any pending processing before proceeding
        connection.closeBatch();

        OutputStream os = connection.getOutputStream();
        os.write(keyImportRequestOpenTag);
        writeVersionAndID(os, id, version, writeVersion);

        // As in key generation, a null name is replaced by RandomKey rather than rejected.
        if (keyName == null) {
            os.write(randomKeyTag);
        }
        else {
            keyName.write(os);
        }

        algorithmName.write(os);
        XMLRequest.writeKeyLength(os, keyLength);

        // The password is Base64-encoded from its bytes, the same way the export request does it.
        // It is written before the key data.
        if (password != null) {
            // Write out base64 encoded password
            os.write(passwordOpenTag);
            String base64Password = Base64.encodeBytes(DalberexProvider.toByteArray(password));
            os.write(DalberexProvider.toByteArray(base64Password));      
            os.write(passwordCloseTag);           
        }
        
        // The key data is written as raw bytes between the KeyData tags, with no encoding or
        // escaping.
        os.write(keyDataOpenTag);
        os.write(keyData);  
        os.write(keyDataCloseTag);

        // The flags and optional permissions come after the key data, which is a different
        // position from the generate request, where they directly follow the key size.
        writePermissions(os, exportable, deletable);
        if (permissions != null) {
            permissions.write(os);
        }

        if (attrs != null) {
            attrs.write(os);
        }

        os.write(keyImportRequestCloseTag);
        os.flush(); // This forces the response output    
    }

    /**
     * Builds a KeyQueryRequest whose body is only the Version and ID elements.
     */
    public static void writeKeyQueryRequest(Connection connection, long id,            
            String version, boolean writeVersion
    )
    throws IOException
    {       
        if (id < 0) {
            logger.error("Negative ID: {}", new Object[] { id });
            throw new IllegalArgumentException("Negative ID: " + id);
        }
        // Close off any pending processing before proceeding
        connection.closeBatch();

        OutputStream os = connection.getOutputStream(); 
        os.write(keyQueryRequestOpenTag);
        writeVersionAndID(os, id, version, writeVersion);

        os.write(keyQueryRequestCloseTag);
        os.flush(); // This forces the response output    
    }

    /**
     * Builds a RandGenRequest that asks for a given number of random bytes.
     */
    public static void writeRandGenRequest(Connection connection, long id,            
            long size, 
            String version, 
            boolean writeVersion
    )
    throws IOException
    {       
        if (id < 0) {
            logger.error("Negative ID: {}", new Object[] { id });
            throw new IllegalArgumentException("Negative ID: " + id);
        }

        // Zero is rejected here even though writeSize accepts it. This request therefore always
        // carries a positive Size.
        if (size <= 0) {
            logger.error("Negative or zero size: {}", new Object[] { size} );
            throw new IllegalArgumentException("Negative or zero size:" + size);          
        }
        // Close off any pending processing before proceeding
        connection.closeBatch();

        OutputStream os = connection.getOutputStream();        
        os.write(randGenRequestOpenTag);
        writeVersionAndID(os, id, version, writeVersion);
        XMLRequest.writeSize(os, size);    
        // sizeCloseTag has no trailing newline, so the newline is written explicitly to put the
        // closing tag on its own line.
        os.write('\n');
        os.write(randGenRequestCloseTag);
        os.flush(); // This forces the response output    
    }

    /**
     * Builds a VersionRequest that lists the protocol versions this client offers. It takes no
     * version argument.
     */
    public static void writeVersionRequest(Connection connection, long id)
    throws IOException
    {       
        if (id < 0) {
            logger.error("Negative ID: {}", new Object[] { id });
            throw new IllegalArgumentException("Negative ID: " + id);
        }

        // Close off any pending processing before proceeding
        connection.closeBatch();

        OutputStream os = connection.getOutputStream(); 
        os.write(versionRequestOpenTag);

        // MessageVersion precedes the ID. writeVersionAndID is called with writeVersion false, so
        // only the ID is written and the null version is never read.
        os.write(messageVersionTag);
        writeVersionAndID(os, id, null, false);

        // Nine version items are written inside VersionList, in the order shown: highest first,
        // down to 1.0. Each item close tag ends in a newline.
        os.write(versionListOpenTag);

        os.write(versionItemOpenTag);
        os.write(DalberexProvider.toByteArray("1.8"));
        os.write(versionItemCloseTag);

        os.write(versionItemOpenTag);
        os.write(DalberexProvider.toByteArray("1.7.1"));
        os.write(versionItemCloseTag);

        os.write(versionItemOpenTag);
        os.write(DalberexProvider.toByteArray("1.7"));
        os.write(versionItemCloseTag);

        os.write(versionItemOpenTag);
        os.write(DalberexProvider.toByteArray("1.6"));
        os.write(versionItemCloseTag);        

        os.write(versionItemOpenTag);
        os.write(DalberexProvider.toByteArray("1.4"));
        os.write(versionItemCloseTag);

        os.write(versionItemOpenTag);
        os.write(DalberexProvider.toByteArray("1.3"));
        os.write(versionItemCloseTag);

        os.write(versionItemOpenTag);
        os.write(DalberexProvider.toByteArray("1.2"));
        os.write(versionItemCloseTag);

        os.write(versionItemOpenTag);
        os.write(DalberexProvider.toByteArray("1.1"));
        os.write(versionItemCloseTag);

        os.write(versionItemOpenTag);
        os.write(DalberexProvider.toByteArray("1.0"));
        os.write(versionItemCloseTag);
        os.write(versionListCloseTag);

        os.write(versionRequestCloseTag);
        os.flush(); // This forces the response output    
    }


    /**
     * Builds an AuthRequest. The token is required and receives the protocol version string along
     * with the stream.
     */
    public static void writeAuthRequest(Connection connection, long id, 
            XMLAuthToken token,
            String version, boolean writeVersion
    )
    throws IOException
    {       
        if (id < 0) {
            logger.error("Negative ID: {}", new Object[] { id });
            throw new IllegalArgumentException("Negative ID: " + id);
        }
        if (token == null) {
            logger.error("Null authentication token");
            throw new IllegalArgumentException("Null authentication token");          
        }

        // Close off any pending processing before proceeding
        connection.closeBatch();

        OutputStream os = connection.getOutputStream(); 
        os.write(authRequestOpenTag);
        writeVersionAndID(os, id, version, writeVersion);

        // The token writes itself for the given protocol version
        token.write(os, version);

        os.write(authRequestCloseTag);
        os.flush(); // This forces the response output    
    }

    /**
     * Writes the two permission flags that the generate and import requests share. With both false
     * it writes nothing, and with both true Exportable comes before Deletable.
     */
    public static void writePermissions(OutputStream os, 
            boolean exportable,
            boolean deletable)
    throws IOException
    {
        if (exportable) {
            os.write(exportableTag);
        }
        if (deletable) {
            os.write(deletableTag);
        }
    }

    /**
     * Builds a KeyUsageRequest for a named key. It takes no version argument and writes no Version
     * element.
     */
    public static void writeKeyUsageRequest(Connection connection, long id, 
            KeyName keyName
    ) throws IOException {
        if (id < 0) {
            logger.error("Negative ID: {}", new Object[] { id });
            throw new IllegalArgumentException("Negative ID: " + id);
        }

        if (keyName == null) {
            logger.error("Null key name");
            throw new IllegalArgumentException("Null key name");      
        }

        // Close off any pending processing before proceeding
        connection.closeBatch();

        OutputStream os = connection.getOutputStream();                
        os.write(keyUsageRequestOpenTag);

        // The ID is written inline instead of through writeVersionAndID, so this request never
        // carries a Version element.
        os.write(idOpenTag);
        os.write(DalberexProvider.toByteArray(Long.toString(id))); 
        os.write(idCloseTag);       

        // The key name follows the ID directly, and the envelope close tag has no trailing
        // newline.
        keyName.write(os);
        os.write(keyUsageRequestCloseTag);
        os.flush(); // This forces the response output
    }

}
