package com.dalberex.security.nae;

import com.dalberex.internal.config.Config;
import com.dalberex.internal.kmip.api.Attribute;
import com.dalberex.internal.kmip.api.AttributeIndex;
import com.dalberex.internal.kmip.api.AttributeName;
import com.dalberex.internal.kmip.api.AttributeValue;
import com.dalberex.internal.kmip.api.BatchItemId;
import com.dalberex.internal.kmip.api.BatchOrderOption;
import com.dalberex.internal.kmip.api.Certificate;
import com.dalberex.internal.kmip.api.CertificateRequest;
import com.dalberex.internal.kmip.api.CertificateRequestType;
import com.dalberex.internal.kmip.api.CertificateValue;
import com.dalberex.internal.kmip.api.CompromiseOccurenceDate;
import com.dalberex.internal.kmip.api.CryptographicAlgorithm;
import com.dalberex.internal.kmip.api.CryptographicAlgorithms;
import com.dalberex.internal.kmip.api.CryptographicLength;
import com.dalberex.internal.kmip.api.CryptographicUsageMask;
import com.dalberex.internal.kmip.api.KMIPValueException;
import com.dalberex.internal.kmip.api.KeyBlock;
import com.dalberex.internal.kmip.api.KeyFormat;
import com.dalberex.internal.kmip.api.KeyMaterial;
import com.dalberex.internal.kmip.api.KeyValue;
import com.dalberex.internal.kmip.api.LinkType;
import com.dalberex.internal.kmip.api.LinkedObjectIdentifier;
import com.dalberex.internal.kmip.api.ManagedObject;
import com.dalberex.internal.kmip.api.NameType;
import com.dalberex.internal.kmip.api.NameValue;
import com.dalberex.internal.kmip.api.ObjectType;
import com.dalberex.internal.kmip.api.Offset;
import com.dalberex.internal.kmip.api.OperationTypes;
import com.dalberex.internal.kmip.api.PrivateKey;
import com.dalberex.internal.kmip.api.PublicKey;
import com.dalberex.internal.kmip.api.RequestBatchItem;
import com.dalberex.internal.kmip.api.RequestHeader;
import com.dalberex.internal.kmip.api.RequestMessage;
import com.dalberex.internal.kmip.api.RequestPayload;
import com.dalberex.internal.kmip.api.RevocationMessage;
import com.dalberex.internal.kmip.api.RevocationReason;
import com.dalberex.internal.kmip.api.RevocationReasonCode;
import com.dalberex.internal.kmip.api.SecretData;
import com.dalberex.internal.kmip.api.SecretDataType;
import com.dalberex.internal.kmip.api.SymmetricKey;
import com.dalberex.internal.kmip.api.TemplateAttribute;
import com.dalberex.internal.kmip.api.UniqueIdentifier;
import com.dalberex.internal.session.Connection;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.decoder.KMIPDebugPrinter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class for writing KMIP requests.
 */

public class KMIPRequest {
    private static final Logger logger = LogManager.getLogger(KMIPRequest.class);
    /**
     * Writes a KMIP create key request to the specified connection associated with the requestID.
     * 
     * @param c
     *            connection to the KMIP server and where the request will be written.
     * @param requestID
     *            the requestID associated with this request.
     * @param keyName
     *            the name of the new key.
     * @param keyType
     *            the key type of the new kye.
     * @param length
     *            the length of the new key.
     * @param permissions
     * 			  the permissions associated with this key.
     * @param algorithmName
     *            the encryption algorithm of the new key.
     * @param attrs
     * 			  Additional attributes to associate with this key
     * @throws IOException 
     */

    public static void writeKeyGenRequest(Connection c, long requestID, KeyName keyName,
            ObjectType.ObjectTypes keyType, int length, NAEPermission[] permissions, AlgorithmElement algorithmName, KMIPAttributes attrs) throws IOException {
    	// Set when the caller supplies a usage mask, which then replaces the Encrypt | Decrypt
    	// default.
    	boolean containsUsageMask = false;
    	logger.debug("Assembling KMIP key gen request:");

        // ========================= Request Message
        RequestMessage create = new RequestMessage();

        // ========================= Request Batch Header
        RequestBatchItem bi = new RequestBatchItem(OperationTypes.OperationType.Create);
        create.addBatchItem(bi);
        
        // ========================= Request Payload
        RequestPayload payload = new RequestPayload();
        
        // ========================= Object Type
        ObjectType ot = new ObjectType(keyType);
        payload.add(ot);
        
        // ========================= TemplateAttribute
        TemplateAttribute ta = new TemplateAttribute();
        payload.add(ta);
        
        // ========================= Algorithm Name
        Attribute attribute = createAlgorithmAttribute(algorithmName);
        ta.add(attribute);
        
        // ========================= Object-Group
        
        addPermissions(permissions, ta);

        attribute = createNameAttribute(keyName);
        ta.add(attribute);

        attribute = createKeyLengthAttribute(length);
        ta.add(attribute);
        // Caller attributes go into the Create template exactly as given. There is no read-only
        // filter and no index reset here, unlike the Register path.
        if (attrs != null) {
        	for (Attribute attr: attrs.getAttributeList()) {
        		ta.add(attr);
        		if (attr.getAttributeName().getAttributeName() == KMIPAttributeNames.KMIPAttribute.CryptographicUsageMask) {
        			containsUsageMask = true;
        		}
        	}
        }
        
		// Add the usage mask, only if not provided by the API
		if (!containsUsageMask) {
			addUsageMask(ta, CryptographicUsageMask.UsageMask.Encrypt.getValue() | 
					CryptographicUsageMask.UsageMask.Decrypt.getValue());
		}
        bi.setRequestPayload(payload);
        writeRequest(c, create, "writeKeyGenRequest", "KMIP Create Request");
    } // writeKeyGenRequest()
    
    /**
     * Appends a Cryptographic Usage Mask attribute built from OR-ed UsageMask flags.
     */
    private static void addUsageMask(TemplateAttribute ta, long mask) {
    	Attribute um = new Attribute();
		um.setAttributeName(new AttributeName(KMIPAttributeNames.KMIPAttribute.CryptographicUsageMask));
		um.setAttributeIndex(null);
		AttributeValue av = new AttributeValue();
		// The mask is narrowed to int, matching the 32-bit KMIP integer it is encoded as.
		av.setIntegerVal((int)mask);
		um.setAttributeValue(av);
		ta.add(um);
		
    }
    /**
     * Registers secret data in the Opaque key format. The usage mask is always Export, since this
     * method takes no attributes that could override it.
     */
    public static void writeSecretDataRegisterRequest(Connection c, long requestID, String name,
    		NAEPermission[] permissions, KMIPSecretData.SecretDataType type, byte[] material) throws IOException {
    	logger.debug("Assembling KMIP register key request:");
        // ========================= Request Message
        RequestMessage create = new RequestMessage();
        
        // ========================= Request Batch Header
        RequestBatchItem bi = new RequestBatchItem(OperationTypes.OperationType.Register);
        create.addBatchItem(bi);
        // The batch item id is the decimal text of requestID, for example 7 becomes the bytes of
        // "7". The other writers follow the same form.
        bi.setBatchId(new BatchItemId(Long.toString(requestID).getBytes()));
        
        // ========================= Request Payload
        RequestPayload payload = new RequestPayload();
        
        // ========================= Object Type
        ObjectType ot = new ObjectType(ObjectType.ObjectTypes.SecretData);
        payload.add(ot);
        
        // ========================= TemplateAttribute
        TemplateAttribute ta = new TemplateAttribute();
        addPermissions(permissions, ta);
        // ========================= NAME
        // ========================= NAME TYPE
        Attribute attribute = new Attribute();
        AttributeName an = new AttributeName(KMIPAttributeNames.KMIPAttribute.Name);
        attribute.setAttributeName(an);
        AttributeValue av = new AttributeValue();
        NameValue nameValue = new NameValue(name);
        av.addAttribute(nameValue);
        NameType nameType = new NameType(KMIPNameAttribute.NameTypes.UninterpretedTextString);
        av.addAttribute(nameType);
        attribute.setAttributeValue(av);
        ta.add(attribute);

        payload.add(ta);
        
        // ========================= Secret Data
        SecretData sd = new SecretData();
        
        // ========================= Key Block
        KeyBlock kb = new KeyBlock();
        sd.setKeyBlock(kb);
        
        sd.setSecretDataType(new SecretDataType(type));

        // ========================= Key Format Type
        KeyFormat kft = new KeyFormat();
        kft.setKeyFormatType(KMIPKeyFormatTypes.KeyFormatType.Opaque);
        kb.setKeyFormat(kft);

        
        // ========================= KeyValue
        KeyValue kv = new KeyValue();

        // ========================= KeyMaterial
        KeyMaterial km = new KeyMaterial();
        km.setKeyMaterial(material);
        kv.setKeyMaterial(km);
        kb.setKeyValue(kv);
        addUsageMask(ta, CryptographicUsageMask.UsageMask.Export.getValue());
        payload.add(sd);
        bi.setRequestPayload(payload);

        writeRequest(c, create, "writeSecretDataRegisterRequest", "KMIP Secret Data Register Request");

    }
    
    
    /**
     * Registers a certificate. The usage mask Verify | Sign is always written first and the
     * caller's template attributes are appended after it, so a caller usage mask is sent in
     * addition, not instead. The batch id is always "1".
     */
    public static void writeCertificateRegisterRequest(Connection c, long requestID, String certName,
    		NAEPermission[] permissions, KMIPCertificateTypes certType, byte[] certBytes, KMIPAttributes templateAttributes) throws IOException {
    	logger.debug("Assembling KMIP register key request:");

        // Request Message
        RequestMessage requestMessage = new RequestMessage();
        
        // Request Header
       RequestHeader rh = requestMessage.getRequestHeader();
       rh.setBatchOrderOption(new BatchOrderOption(true)) ;
        
        // Request Batch Header
        RequestBatchItem bi = new RequestBatchItem(OperationTypes.OperationType.Register);
        
        // Batch ID
        bi.setBatchId(new BatchItemId("1".getBytes()));

        // Request Payload
        RequestPayload payload = new RequestPayload();
        bi.setRequestPayload(payload);

        // Object Type
        ObjectType type = new ObjectType(ObjectType.ObjectTypes.Certificate);
        payload.add(type);

        // Template Attribute
        TemplateAttribute ta = new TemplateAttribute();
        payload.add(ta);

        // Attribute
        AttributeValue av = new AttributeValue();
        av.setIntegerVal((int) (CryptographicUsageMask.UsageMask.Verify.getValue() 
        		| CryptographicUsageMask.UsageMask.Sign.getValue()));

        // Certificates get Verify and Sign, the mask needed for signature checks.
        Attribute attribute = new Attribute(KMIPAttributeNames.KMIPAttribute.CryptographicUsageMask, av);
        ta.add(attribute);

        // Attribute Name
        attribute = new Attribute();
        AttributeName an = new AttributeName(KMIPAttributeNames.KMIPAttribute.Name);
        attribute.setAttributeName(an);
        av = new AttributeValue();
        NameValue nameValue = new NameValue(certName);
        av.addAttribute(nameValue);
        NameType nameType = new NameType(KMIPNameAttribute.NameTypes.UninterpretedTextString);
        av.addAttribute(nameType);
        attribute.setAttributeValue(av);
        ta.add(attribute);

        // Set Template Attributes
        if (templateAttributes != null) {
            for (Attribute templateAttribute : templateAttributes.getAttributeList()) {
                ta.add(templateAttribute);
            }
        }

        // Certificate
        Certificate certificate = new Certificate(certType, new CertificateValue (certBytes)) ;
        payload.add(certificate);

        // Request Batch Item
        requestMessage.addBatchItem(bi);

        byte[] encoded = null;
        try {
            encoded = requestMessage.encode();
        } catch (IOException e) {
            e.printStackTrace();
        }
        writeRequest(c, requestMessage, "writeCertificateRegisterRequest", "KMIP Certificate Register Request");
    }
    
    /**
     * Writes a KMIP register key request to the specified connection associated with the requestID.
     * 
     * @param c
     *            connection to the KMIP server and where the request will be written.
     * @param requestID
     *            the requestID associated with this request.
     * @param keyName the name of the key
     * @param keyType the type of the key
     * @param keyLength the length of the key
     * @param permissions the permissions associated with this key
     * @param kmipAttrs additional attributes to add to the key
     * @param algorithmName algorithm for the key
     * @param formatType format for the key
     * @param keyMaterial bytes of the key
     * @throws IOException 
     */

    public static void writeKeyRegisterRequest(Connection c, long requestID, KeyName keyName,
            ObjectType.ObjectTypes keyType, int keyLength, NAEPermission[] permissions, KMIPAttributes kmipAttrs,
            String algorithmName, KMIPKeyFormatTypes.KeyFormatType formatType, byte[] keyMaterial) throws IOException {
    	boolean containsUsageMask = false;
    	logger.debug("Assembling KMIP register key request:");

        // ========================= Request Message
        RequestMessage create = new RequestMessage();
        
        // ========================= Request Batch Header
        RequestBatchItem bi = new RequestBatchItem(OperationTypes.OperationType.Register);
        create.addBatchItem(bi);
        bi.setBatchId(new BatchItemId(Long.toString(requestID).getBytes()));
        
        // ========================= Request Payload
        RequestPayload payload = new RequestPayload();
        
        // ========================= Object Type
        ObjectType ot = new ObjectType(keyType);
        payload.add(ot);
        
        // ========================= TemplateAttribute
        TemplateAttribute ta = new TemplateAttribute();
        addPermissions(permissions, ta);
        // ========================= NAME
        // ========================= NAME TYPE
        Attribute attribute = new Attribute();
        AttributeName an = new AttributeName(KMIPAttributeNames.KMIPAttribute.Name);
        attribute.setAttributeName(an);
        AttributeValue av = new AttributeValue();
        NameValue nameValue = new NameValue(keyName.getName());
        av.addAttribute(nameValue);
        NameType nameType = new NameType(KMIPNameAttribute.NameTypes.UninterpretedTextString);
        av.addAttribute(nameType);
        attribute.setAttributeValue(av);
        ta.add(attribute);

        payload.add(ta);
        
		// The algorithm is resolved by name once. The same value is written into the key block of
		// whichever key object follows.
		CryptographicAlgorithms.Algorithm alg = CryptographicAlgorithms.findByName(algorithmName);
        // Only PrivateKey and PublicKey are told apart. Every other object type is registered as a
        // SymmetricKey.
        if (keyType == ObjectType.ObjectTypes.PrivateKey) {
	        addKeyToPayload(new PrivateKey(), payload, keyMaterial, keyLength, alg, formatType );
        } else if (keyType == ObjectType.ObjectTypes.PublicKey ) {
        	addKeyToPayload(new PublicKey(), payload, keyMaterial, keyLength, alg, formatType);	
        } else {
        	addKeyToPayload(new SymmetricKey(), payload, keyMaterial, keyLength, alg, formatType);
        }
        
        bi.setRequestPayload(payload);
        // Caller attributes are not put in the Register template. They travel as a second
        // AddAttribute item in the same message, and with no unique identifier that item applies
        // to the object the Register just created.
        if (kmipAttrs != null) {
        	bi = new RequestBatchItem(OperationTypes.OperationType.AddAttribute);
        	// This item takes a fresh id from the connection, not requestID, so the two items
        	// never share an id.
        	bi.setBatchId(new BatchItemId(Long.toString(c.nextRequestID()).getBytes()));
        	create.addBatchItem(bi);
        	payload = new RequestPayload();
        	bi.setRequestPayload(payload);
        	for (Attribute attr: kmipAttrs.getAttributeList()) {
        		// Read-only attributes are left out of the AddAttribute item. The usage mask check
        		// below still looks at every attribute, read-only or not.
        		if (!attr.getAttributeName().getAttributeName().isReadOnly()) {
		    		// The caller's own Attribute object is changed in place: its index is cleared
		    		// before it is added.
		    		attr.setAttributeIndex(null);
		    		payload.add(attr);
        		}
        		if (attr.getAttributeName().getAttributeName() == KMIPAttributeNames.KMIPAttribute.CryptographicUsageMask) {
        			containsUsageMask = true;
        		}
        	}
        }
        // A default usage mask is added only for key pair halves: Sign for a private key and
        // Verify for a public key. Symmetric keys get none. The mask goes into the Register
        // template, not into the AddAttribute item.
        if (!containsUsageMask) {
        	if (keyType == ObjectType.ObjectTypes.PrivateKey) {
        		addUsageMask(ta, CryptographicUsageMask.UsageMask.Sign.getValue());
        	} else if (keyType == ObjectType.ObjectTypes.PublicKey ) {
        		addUsageMask(ta, CryptographicUsageMask.UsageMask.Verify.getValue());
        	}
        }
        writeRequest(c, create, "writeKeyRegisterRequest", "KMIP Register Request");
    }
    
    public static void writeKeyTemplateRegisterRequest(Connection c, long requestID, String keyName, String templateName,
            ObjectType.ObjectTypes keyType, KMIPKeyFormatTypes.KeyFormatType formatType, byte[] keyMaterial) throws IOException {
    	logger.debug("Assembling KMIP register key request:");

        // ========================= Request Message
        RequestMessage create = new RequestMessage();
        
        // ========================= Request Batch Header
        RequestBatchItem bi = new RequestBatchItem(OperationTypes.OperationType.Register);
        create.addBatchItem(bi);
        bi.setBatchId(new BatchItemId(Long.toString(requestID).getBytes()));
        
        // ========================= Request Payload
        RequestPayload payload = new RequestPayload();
        
        // ========================= Object Type
        ObjectType ot = new ObjectType(keyType);
        payload.add(ot);
        
        // ========================= TemplateAttribute
        TemplateAttribute ta = new TemplateAttribute(templateName);
        payload.add(ta);
        // ========================= NAME
        // ========================= NAME TYPE
        Attribute attribute = new Attribute();
        AttributeName an = new AttributeName(KMIPAttributeNames.KMIPAttribute.Name);
        attribute.setAttributeName(an);
        AttributeValue av = new AttributeValue();
        NameValue nameValue = new NameValue(keyName);
        av.addAttribute(nameValue);
        NameType nameType = new NameType(KMIPNameAttribute.NameTypes.UninterpretedTextString);
        av.addAttribute(nameType);
        attribute.setAttributeValue(av);
        ta.add(attribute);

        // Length and algorithm are fixed here: every key is registered with length 1024 and RSA,
        // whatever the material. Any type other than PrivateKey becomes a PublicKey.
        if (keyType == ObjectType.ObjectTypes.PrivateKey) {
        	addKeyToPayload(new PrivateKey(), payload, keyMaterial, 1024, CryptographicAlgorithms.Algorithm.rsa, formatType );
        } else {
        	addKeyToPayload(new PublicKey(), payload, keyMaterial, 1024, CryptographicAlgorithms.Algorithm.rsa, formatType);	
        }
        
        bi.setRequestPayload(payload);
        
        writeRequest(c, create, "writeKeyTemplateRegisterRequest", "KMIP Template Register Request");
    }

	/**
	 * Fills the key block of a PrivateKey, PublicKey or SymmetricKey with format, length,
	 * algorithm and then material, and appends the object to the payload.
	 */
	private static void addKeyToPayload(ManagedObject pk, RequestPayload payload, byte[] keyMaterial, int keyLength,
			CryptographicAlgorithms.Algorithm alg, KMIPKeyFormatTypes.KeyFormatType type)
			throws IOException {
		
		// These casts only check the type. Any object other than the three key classes ends in a
		// ClassCastException at the last cast.
		if (pk instanceof PrivateKey) {
			pk = (PrivateKey) pk;
		} else if (pk instanceof PublicKey ) {
			pk = (PublicKey)pk;	
		} else {
			pk = (SymmetricKey)pk;
		}
		KeyBlock kb = new KeyBlock();
		pk.setKeyBlock(kb);

		// ========================= Key Format Type
		KeyFormat kft = new KeyFormat();
		kft.setKeyFormatType(type);
		kb.setKeyFormat(kft);
		CryptographicLength cl = new CryptographicLength();
		cl.setCryptographicLength(keyLength);
		kb.setCryptographicLength(cl);
		
		CryptographicAlgorithm ca = new CryptographicAlgorithm();
		ca.setCryptographicAlgorithm(alg );
		kb.setCryptographicAlgorithm(ca);
		
		// ========================= KeyValue
		KeyValue kv = new KeyValue();

		// ========================= KeyMaterial
		KeyMaterial km = new KeyMaterial();
		km.setKeyMaterial(keyMaterial);
		kv.setKeyMaterial(km);
		kb.setKeyValue(kv);
		payload.add(pk);
	}
	/**
	 * A null array adds nothing and null entries are skipped. Each remaining permission becomes
	 * one Object Group attribute in the template.
	 */
	private static void addPermissions(NAEPermission[] permissions, TemplateAttribute ta) throws NAEException {

        if (permissions == null) {
        	return;
        }
        for (NAEPermission naep:permissions) {
        	if (naep != null) {
        		if (naep.group == null) {
        			throw new NAEException("Group name cannot be null");
        		}
        		AttributeValue av = new AttributeValue();
        		av.setTextStringVal(naep.group);	
        		Attribute attribute = new Attribute(KMIPAttributeNames.KMIPAttribute.ObjectGroup, av);
        		ta.add( attribute);
        	}
        }
        
    }

    private static Attribute createKeyLengthAttribute(int keyLength) {
    	AttributeValue av = new AttributeValue();
    	av.setIntegerVal(keyLength);
    	return new Attribute(KMIPAttributeNames.KMIPAttribute.CryptographicLength, av );
	}

	/**
	 * Builds a Name attribute whose name type is uninterpreted text string.
	 */
	public static Attribute createNameAttribute(KeyName keyName) {
	
		AttributeValue av = new AttributeValue();
        NameValue nv = new NameValue(keyName.getName());
        av.add(nv);
        NameType nt = new NameType(KMIPNameAttribute.NameTypes.UninterpretedTextString);
        av.add(nt);
    
        return new Attribute(KMIPAttributeNames.KMIPAttribute.Name, av);
	}
	private static Attribute createAlgorithmAttribute(AlgorithmElement algorithmName) {
        AttributeValue av = new AttributeValue();
        // The algorithm is looked up by its name and sent as its enumeration value.
        av.setEnumerationVal(CryptographicAlgorithms.findByName(algorithmName.getAlgorithmName()).getValue());
        return new Attribute(KMIPAttributeNames.KMIPAttribute.CryptographicAlgorithm, av );
	}

	/**
     * Writes the encoded bytes to the connection's OutputStream.
     * @param c connection to write to.
     * @param encoded encoded byte array to write.
     * @throws IOException
     */
    private static void sendBytes(Connection c, byte[] encoded) throws IOException {
        OutputStream os = c.getOutputStream();
        os.write(encoded);
        // The flush pushes the whole request out before the caller starts waiting for the
        // response.
        os.flush();
    }
    /**
     * Writes the provided KMIP request bytes.
     * @param c connection for communicating with KMIP server.
     * @param kmipRequest KMIP request bytes.
     * @throws IOException
     */
    public static void writeRawRequest(Connection c, byte[] kmipRequest) throws IOException {
    	// These bytes go straight to the stream. Unlike writeRequest there is no batching check,
    	// so raw bytes are written at once even in a batching session.
    	sendBytes(c, kmipRequest);
    }
    
    /**
	 * Writes a KMIP GetKey request to the specified connection.
	 * 
	 * @param c
	 *            connection to the KMIP server and where the request will be written.
	 * @param keyName
	 *            the name of the key to get.
	 * @throws IOException 
	 */

	public static Long writeGetKeyRequest(Connection c, String keyName)
			throws IOException {
		long batchID = c.nextRequestID();
	    // ========================= Request Message
        RequestMessage requestMessage = new RequestMessage();

        // ========================= Request Header 
        RequestHeader rh = requestMessage.getRequestHeader();
        rh.setBatchOrderOption(new BatchOrderOption(true)) ;
        // ========================= Request Batch Item
        RequestBatchItem bi = buildLocateItem(batchID, keyName);
        requestMessage.addBatchItem(bi);

        // A second id is drawn for the Get item, and only that one is returned, because the key
        // comes back in the Get response. Example: ids 41 then 42 give Locate 41 and Get 42, and
        // 42 is returned.
        batchID = c.nextRequestID();
        // The Get item carries no unique identifier. Under KMIP it acts on the ID placeholder left
        // by the preceding Locate, and the batch order option keeps the Locate first.
        bi = buildGetItem(batchID, null);
        requestMessage.addBatchItem(bi);
        writeRequest(c, requestMessage, "writeGetKeyRequest", "KMIP Get Key Request");
        return batchID;
	}

	public static Long writeGetKeyRequest(Connection c, String keyName, KMIPKeyFormatTypes.KeyFormatType kft)
			throws IOException {
		long batchID = c.nextRequestID();
	    // ========================= Request Message
        RequestMessage requestMessage = new RequestMessage();

        // ========================= Request Header 
        RequestHeader rh = requestMessage.getRequestHeader();
        rh.setBatchOrderOption(new BatchOrderOption(true)) ;
        // ========================= Request Batch Item
        RequestBatchItem bi = buildLocateItem(batchID, keyName);
        requestMessage.addBatchItem(bi);

        batchID = c.nextRequestID();
        bi = buildGetItem(batchID, kft);
        requestMessage.addBatchItem(bi);
        writeRequest(c, requestMessage, "writeGetKeyRequest", "KMIP Get Key Request");
        return batchID;
	}

	/**
	 * Builds the batch item for a KMIP Get operation.
	 * @param batchID the id to associate with the Get operation.
	 * @param kft optional format type of the key.
	 * 
	 * @return the generated batch item.
	 */
	private static RequestBatchItem buildGetItem(long batchID, KMIPKeyFormatTypes.KeyFormatType kft) {
        RequestBatchItem bi = new RequestBatchItem(OperationTypes.OperationType.Get);
        bi.setBatchId(new BatchItemId(Long.toString(batchID).getBytes()));
        RequestPayload payload = new RequestPayload();
        // A null format leaves KeyFormat out of the payload, so the server returns the key in its
        // default format.
        if (kft != null) {
	        KeyFormat kf = new KeyFormat(kft);
	        payload.add(kf);
        }
        bi.setRequestPayload(payload);
		return bi;
	}

	/**
	 * Creates a KMIP locate request item.
	 * @param batchID batch id to associate with this request item.
	 * @param keyName key name that is used to locate the required key.
	 * @return KMIP locate request item.
	 */
	private static RequestBatchItem buildLocateItem(long batchID, String keyName) {
		// Locate matches on a Name attribute of type uninterpreted text string, the same form the
		// register and create methods write.
		RequestBatchItem bi;
		bi = new RequestBatchItem(OperationTypes.OperationType.Locate);
        bi.setBatchId(new BatchItemId(Long.toString(batchID).getBytes()));
        // ========================= Request Payload
        RequestPayload payload = new RequestPayload();
        Attribute attribute = buildNameAttribute(keyName);
		payload.add(attribute);

        bi.setRequestPayload(payload);
		return bi;
	}

	/**
	 * Creates a KMIP get attributes request item.
	 * @param batchID batch id to associate with this request item.
	 * @param UID key UID for which the attributes are requested.
	 * @return KMIP get attributes request item.
	 */
	private static RequestBatchItem buildGetAttributesItem(long batchID, String UID) {
        RequestBatchItem bi = new RequestBatchItem(OperationTypes.OperationType.GetAttributes);
        bi.setBatchId(new BatchItemId(Long.toString(batchID).getBytes()));

        // ========================= Request Payload
        RequestPayload payload = new RequestPayload();
        UniqueIdentifier uid = new UniqueIdentifier(UID);
		payload.add(uid);
		// Only Name and Object Type are requested, the pair writeTypeNameRequest needs.
		AttributeName an = new AttributeName(KMIPAttributeNames.KMIPAttribute.Name);
		payload.add(an);
		AttributeName objtype = new AttributeName(KMIPAttributeNames.KMIPAttribute.ObjectType);
		payload.add(objtype);
        bi.setRequestPayload(payload);
		return bi;
	}

	/**
	 * Build a KMIP attribute used for key name.
	 * @param keyName
	 * @return attribute containing the key name.
	 */
	private static Attribute buildNameAttribute(String keyName) {
		Attribute attribute = new Attribute();
        AttributeName an = new AttributeName(KMIPAttributeNames.KMIPAttribute.Name);
        attribute.setAttributeName(an);
        AttributeValue av = new AttributeValue();
        NameValue nameValue = new NameValue(keyName);
        av.addAttribute(nameValue);
        NameType nameType = new NameType(KMIPNameAttribute.NameTypes.UninterpretedTextString);
        av.addAttribute(nameType);
        attribute.setAttributeValue(av);
		return attribute;
	}

    /**
     * Writes a KMIP create key pair request to the specified connection associated with the requestID.
     * 
     * @param c
     *            connection to the KMIP server and where the request will be written.
     * @param requestID
     *            the requestID associated with this request.
     * @param keyName
     *            the name of the new key.
     * @param keyType
     *            the key type of the new kye.
     * @param keyLength
     *            the length of the new key.
     * @param naepermissions
     * 			  the permissions associated with this key.
     * @param algorithmName
     *            the encryption algorithm of the new key.
     * @throws IOException 
     */

	public static void writeKeyPairGenRequest(Connection c, long requestID, KeyName keyName, ObjectType.ObjectTypes keyType,
			int keyLength, NAEPermission[] naepermissions, AlgorithmElement algorithmName, KMIPAttributes attrs,
			KMIPAttributes attrsPrivate) throws IOException {
		// One CreateKeyPair item carries three templates: common, private and public.
		logger.debug("Assembling KMIP key gen request:");

        // ========================= Request Message
        RequestMessage create = new RequestMessage();

        // ========================= Request Batch Header
        RequestBatchItem bi = new RequestBatchItem(OperationTypes.OperationType.CreateKeyPair);
        create.addBatchItem(bi);
        
        // ========================= Request Payload
        RequestPayload payload = new RequestPayload();
        bi.setRequestPayload(payload);

        // Algorithm, length and Object Group go only into the common template, so both keys share
        // the same permissions.
        payload.add(buildCommonTemplate(keyLength, algorithmName, naepermissions));
        // Each half gets its own name, formed from the key name plus a configured suffix.
        payload.add(buildPrivateKeyTemplate(keyName.getName(), attrsPrivate));
        payload.add(buildPublicKeyTemplate(keyName.getName(), attrs));
        writeRequest(c, create, "writeKeyPairGenRequest", "KMIP Key Pair Generate Request");
	}

	/**
	 * Builds the TemplateAttribute for the common attributes shared
	 * between the private and public keys.
	 * @param keyLength length to use for the key pair.
	 * @param algorithmName encryption algorithm used for the key pair.
	 * @param permissions permissions to associate with both keys.
	 * @return TemplateAttribute representing the common attributes
	 */
	private static TemplateAttribute buildCommonTemplate(int keyLength, AlgorithmElement algorithmName,
			NAEPermission[] permissions) {
        TemplateAttribute ta = new TemplateAttribute();
        // The tag makes this template encode as a Common Template-Attribute rather than a plain
        // Template-Attribute. CreateKeyPair uses the tags to tell the three templates apart.
        ta.setTag(TTLVTag.TagValues.CommonTemplateAttribute) ;

        Attribute attribute = createAlgorithmAttribute(algorithmName);
        ta.add(attribute);

        attribute = createKeyLengthAttribute(keyLength);
        ta.add(attribute);

        // ========================= Object-Group

        addPermissions(permissions, ta);
        return ta;
	}

	/**
	 * Builds the TemplateAttribute for the private key including
	 * the key name attribute. The name is the key name with the
	 * configured private key suffix.
	 * @param keyName
	 * @return TemplateAttribute containing private key attributes
	 */
	private static TemplateAttribute buildPrivateKeyTemplate(String keyName, KMIPAttributes attrs) {
        TemplateAttribute ta = new TemplateAttribute();
        ta.setTag(TTLVTag.TagValues.PrivateKeyTemplateAttribute) ;

        NameType nameType = new NameType(KMIPNameAttribute.NameTypes.UninterpretedTextString);
        // The private key name is keyName plus Config.s_privateKeyGenSuffix. With keyName "k" and
        // a suffix of "_p", the name is "k_p".
        NameValue nameValue = new NameValue(keyName + Config.s_privateKeyGenSuffix);
        AttributeValue av = new AttributeValue();
        av.addAttribute(nameValue);
        av.addAttribute(nameType);

        Attribute attribute = new Attribute(KMIPAttributeNames.KMIPAttribute.Name, av);
        ta.add(attribute);
        
        // The private half may only sign; the public template gives its half Verify.
        addUsageMask(ta, CryptographicUsageMask.UsageMask.Sign.getValue());
        if (attrs != null) ta.getAttributes().addAll(attrs.getAttributeList());
        return ta;
	}

	/**
	 * Builds the TemplateAttribute for the public key including
	 * the key name attribute. The name is the key name with the
	 * configured public key suffix.
	 * @param keyName
	 * @return TemplateAttribute containing public key attributes
	 */
	private static TemplateAttribute buildPublicKeyTemplate(String keyName, KMIPAttributes attrs) {
        TemplateAttribute ta = new TemplateAttribute();
        ta.setTag(TTLVTag.TagValues.PublicKeyTemplateAttribute) ;

        NameType nameType = new NameType(KMIPNameAttribute.NameTypes.UninterpretedTextString);
        NameValue nameValue = new NameValue(keyName + Config.s_publicKeyGenSuffix);
        AttributeValue av = new AttributeValue();
        av.addAttribute(nameValue);
        av.addAttribute(nameType);

        Attribute attribute = new Attribute(KMIPAttributeNames.KMIPAttribute.Name, av);
        ta.add(attribute);
        addUsageMask(ta, CryptographicUsageMask.UsageMask.Verify.getValue());
        if (attrs != null) ta.getAttributes().addAll(attrs.getAttributeList());
        return ta;
	}

	/**
	 * Writes a KMIP get attribute list request to the specified connection associated with the requestID.
	 * The key this request is for is identified by its key name.
	 * @param c
	 *            connection to the KMIP server and where the request will be written.
	 * @param requestID
	 *            the requestID associated with this request.
	 * @param keyName
	 *            the name of the key.
	 * @throws IOException 
	 */

	public static long writeAttributeListRequest(Connection c, long requestID, KeyName keyName) throws IOException {
	    // ========================= Request Message
        RequestMessage requestMessage = new RequestMessage();

        // ========================= Request Header
        RequestHeader rh = requestMessage.getRequestHeader();
        rh.setBatchOrderOption(new BatchOrderOption(true)) ;
        
        // ========================= Request Batch Item
        RequestBatchItem bi = buildLocateItem(requestID, keyName.getName());
        requestMessage.addBatchItem(bi);

		// The Locate keeps requestID. The GetAttributeList item gets the next id, and that id is
		// returned because the attribute list arrives in its response. Its empty payload makes it
		// act on the located object.
		requestID = c.nextRequestID();
        bi = new RequestBatchItem(OperationTypes.OperationType.GetAttributeList);
        bi.setBatchId(new BatchItemId(Long.toString(requestID).getBytes()));

        RequestPayload payload = new RequestPayload();
        bi.setRequestPayload(payload);
        requestMessage.addBatchItem(bi);
 
		writeRequest(c, requestMessage, "writeAttributeListRequest", "Writing KMIP Attribute List Request");

        return requestID;
	}
	
	/**
	 * Writes a KMIP Locate request to the specified connection associated with the requestID.
	 * @param c
	 *            connection to the KMIP server and where the request will be written.
	 * @param requestID
	 *            the requestID associated with this request.
	 * @param queryAttrs attributes to locate keys.
	 * @throws IOException 
	 */
	public static long writeLocateRequest(Connection c, long requestID, ArrayList<Attribute> queryAttrs) throws IOException {
	    // ========================= Request Message
        RequestMessage requestMessage = new RequestMessage();

        // ========================= Request Header
        RequestHeader rh = requestMessage.getRequestHeader();
        rh.setBatchOrderOption(new BatchOrderOption(true)) ;
        
        // ========================= Request Batch Item
		RequestBatchItem bi = new RequestBatchItem(OperationTypes.OperationType.Locate);
        bi.setBatchId(new BatchItemId(Long.toString(requestID).getBytes()));
        requestMessage.addBatchItem(bi);

        RequestPayload payload = new RequestPayload();
        bi.setRequestPayload(payload);
        // A null list sends a Locate with an empty payload. requestID is returned unchanged.
        if (queryAttrs != null) {
        	for (Attribute attr:queryAttrs) {
        		payload.add(attr);
        	}
        }
 
		writeRequest(c, requestMessage, "writeLocateRequest", "Writing KMIP Locate Request");

        return requestID;
	}
	

	/**
	 * Writes a KMIP Get Attributes request to the specified connection associated with the requestID.
	 * The key is identified by its key name.
	 * @param c
	 *            connection to the KMIP server and where the request will be written.
	 * @param requestID
	 *            the requestID associated with this request.
	 * @param name name of the key to locate.
	 * @param queryAttrs attributes to retrieve.
	 * @throws IOException 
	 */
	public static long writeGetAttributesRequest(Connection c, long requestID, String name, ObjectType.ObjectTypes type , ArrayList queryAttrs) throws IOException {
	    // ========================= Request Message
        RequestMessage requestMessage = new RequestMessage();

        // ========================= Request Header
        RequestHeader rh = requestMessage.getRequestHeader();
        rh.setBatchOrderOption(new BatchOrderOption(true)) ;
        
        // ========================= Request Batch Item
		RequestBatchItem bi = new RequestBatchItem(OperationTypes.OperationType.Locate);
        bi.setBatchId(new BatchItemId(Long.toString(requestID).getBytes()));
        requestMessage.addBatchItem(bi);

        RequestPayload payload = new RequestPayload();
        bi.setRequestPayload(payload);
        Attribute nameAttribute = buildNameAttribute(name);
        payload.add(nameAttribute);
 
        // The GetAttributes item gets the next id. That id is returned, since the values arrive in
        // its response.
        requestID = c.nextRequestID();
        bi = new RequestBatchItem(OperationTypes.OperationType.GetAttributes);
        bi.setBatchId(new BatchItemId(Long.toString(requestID).getBytes()));

        payload = new RequestPayload();
        bi.setRequestPayload(payload);

        // Each element must be either a KMIPAttribute or a String attribute name; any other type
        // fails the String cast. A null or empty list sends GetAttributes with no names, which
        // under KMIP asks for all attributes of the located object.
        if (queryAttrs != null) {
        	for (Object attr:queryAttrs) {
        		AttributeName queryName;
        		if (attr instanceof KMIPAttributeNames.KMIPAttribute) {
        			queryName = new AttributeName((KMIPAttributeNames.KMIPAttribute)attr);
        		} else {
        			queryName = new AttributeName((String)attr);
        		}
        		payload.add(queryName);
        	}
        }
        requestMessage.addBatchItem(bi);
		writeRequest(c, requestMessage, "writeGetAttributesRequest", "Writing KMIP Get Attributes Request");

        return requestID;
	}

	/**
	 * Writes a KMIP Add Attributes request to the specified connection associated with the requestID.
	 * The key is identified by its key name.	
	 * @param c
	 *            connection to the KMIP server and where the request will be written.
	 * @param requestID
	 *            the requestID associated with this request.
	 * @param name name of the key to locate.
	 * @param type object type.
	 * @param attrs attributes to add.
	 * @throws IOException 
	 */
	public static long writeAddAttributesRequest(Connection c, long requestID, String name, ObjectType.ObjectTypes type , KMIPAttributes attrs) throws IOException {
	    // ========================= Request Message
        RequestMessage requestMessage = new RequestMessage();

        // ========================= Request Header
        RequestHeader rh = requestMessage.getRequestHeader();
        rh.setBatchOrderOption(new BatchOrderOption(true)) ;
        
        // ========================= Request Batch Item
        
		RequestBatchItem bi = new RequestBatchItem(OperationTypes.OperationType.Locate);
        bi.setBatchId(new BatchItemId(Long.toString(requestID).getBytes()));
        requestMessage.addBatchItem(bi);

        RequestPayload payload = new RequestPayload();
        bi.setRequestPayload(payload);
        Attribute nameAttribute = buildNameAttribute(name);
        payload.add(nameAttribute);

        // One AddAttribute item is written per attribute, and every item acts on the located
        // object. attrs must not be null. The last id drawn is returned, or the Locate's requestID
        // when the list is empty. Example: requestID 10 and two attributes drawing 11 and 12
        // return 12.
        for (Attribute attr: attrs.getAttributeList()) {
	        requestID = c.nextRequestID();
	        bi = new RequestBatchItem(OperationTypes.OperationType.AddAttribute);
	        bi.setBatchId(new BatchItemId(Long.toString(requestID).getBytes()));
	
	        payload = new RequestPayload();
	        bi.setRequestPayload(payload);
	        // The index is cleared on the caller's own Attribute object before it is sent.
	        attr.setAttributeIndex(null);
	        payload.add(attr);
	        
	        requestMessage.addBatchItem(bi);
        }
        
		writeRequest(c, requestMessage, "writeAddAttributesRequest", "Writing KMIP Add Attributes Request");
        return requestID;
	}

	/**
	 * Writes a KMIP Modify Attributes request to the specified connection associated with the requestID.
	 * The key is identified by its key name.	
	 * @param c
	 *            connection to the KMIP server and where the request will be written.
	 * @param requestID
	 *            the requestID associated with this request.
	 * @param name name of the key to locate.
	 * @param type object type.
	 * @param attrs attributes to modify.
	 * @throws IOException 
	 */
	public static long writeModifyAttributesRequest(Connection c, long requestID, String name, ObjectType.ObjectTypes type , KMIPAttributes attrs) throws IOException {
	    // ========================= Request Message
        RequestMessage requestMessage = new RequestMessage();

        // ========================= Request Header
        RequestHeader rh = requestMessage.getRequestHeader();
        rh.setBatchOrderOption(new BatchOrderOption(true)) ;
        
        // ========================= Request Batch Item
        
		RequestBatchItem bi = new RequestBatchItem(OperationTypes.OperationType.Locate);
        bi.setBatchId(new BatchItemId(Long.toString(requestID).getBytes()));
        requestMessage.addBatchItem(bi);

        RequestPayload payload = new RequestPayload();
        bi.setRequestPayload(payload);
        Attribute nameAttribute = buildNameAttribute(name);
        payload.add(nameAttribute);

        for (Attribute attr: attrs.getAttributeList()) {
	        requestID = c.nextRequestID();
	        bi = new RequestBatchItem(OperationTypes.OperationType.ModifyAttribute);
	        bi.setBatchId(new BatchItemId(Long.toString(requestID).getBytes()));
	
	        payload = new RequestPayload();
	        bi.setRequestPayload(payload);
	        // A missing index defaults to 0, the first instance. It is set on the caller's object
	        // and stays set afterwards.
	        if (attr.getAttributeIndex() == null) {
	        	attr.setAttributeIndex(new AttributeIndex(0));
	        }
	        payload.add(attr);
	        
	        requestMessage.addBatchItem(bi);
        }
        
		writeRequest(c, requestMessage, "writeModifyAttributesRequest", "Writing KMIP Modify Attributes Request");
        return requestID;
	}

	/**
	 * Writes a KMIP Delete Attributes request to the specified connection associated with the requestID.
	 * The key is identified by its key name.	
	 * @param c
	 *            connection to the KMIP server and where the request will be written.
	 * @param requestID
	 *            the requestID associated with this request.
	 * @param name name of the key to locate.
	 * @param type object type.
	 * @param deleteAttrs attributes to delete.
	 * @throws IOException 
	 */
	public static long writeDeleteAttributesRequest(Connection c, long requestID, String name, ObjectType.ObjectTypes type,
			KMIPAttributes deleteAttrs) throws IOException {
	    // ========================= Request Message
        RequestMessage requestMessage = new RequestMessage();

        // ========================= Request Header
        RequestHeader rh = requestMessage.getRequestHeader();
        rh.setBatchOrderOption(new BatchOrderOption(true)) ;
        
        // ========================= Request Batch Item
        
		RequestBatchItem bi = new RequestBatchItem(OperationTypes.OperationType.Locate);
        bi.setBatchId(new BatchItemId(Long.toString(requestID).getBytes()));
        requestMessage.addBatchItem(bi);

        RequestPayload payload = new RequestPayload();
        bi.setRequestPayload(payload);
        Attribute nameAttribute = buildNameAttribute(name);
        payload.add(nameAttribute);

        for (Attribute attr: deleteAttrs.getAttributeList()) {
	        requestID = c.nextRequestID();
	        bi = new RequestBatchItem(OperationTypes.OperationType.DeleteAttribute);
	        bi.setBatchId(new BatchItemId(Long.toString(requestID).getBytes()));
	
	        payload = new RequestPayload();
	        bi.setRequestPayload(payload);
	        // Only the attribute name and index are sent, never the value. An absent index is sent
	        // as 0.
	        payload.add(attr.getAttributeName());
	        if (attr.getAttributeIndex() != null) {
	        	payload.add(attr.getAttributeIndex());
	        } else {
	        	payload.add(new AttributeIndex(0));
	        }
	        
	        requestMessage.addBatchItem(bi);
        }
        
		writeRequest(c, requestMessage, "writeDeleteAttributesRequest", "Writing KMIP Modify Attributes Request");
        return requestID;
	}

	/**
	 * Writes a KMIP get attributes request for the name and object type to the specified connection
	 * associated with the requestID. The object is identified by its unique identifier.
	 * @param c
	 *            connection to the KMIP server and where the request will be written.
	 * @param requestID
	 *            the requestID associated with this request.
	 * @param UID
	 *            the unique identifier of the object.
	 * @throws IOException 
	 */
	public static long writeTypeNameRequest(Connection c, long requestID, String UID) throws IOException {
		
	    // ========================= Request Message
        RequestMessage requestMessage = new RequestMessage();

        // ========================= Request Header
        RequestHeader rh = requestMessage.getRequestHeader();
        rh.setBatchOrderOption(new BatchOrderOption(true)) ;
        
        // ========================= Request Batch Item
        RequestBatchItem bi = buildGetAttributesItem(requestID, UID);
        requestMessage.addBatchItem(bi);

		writeRequest(c, requestMessage, "writeTypeNameRequest", "Writing KMIP type name request");

        return requestID;
	}

	
	/**
	 * Writes a KMIP Locate request to the specified connection associated with the requestID.
	 * The key this request is for is identified by its key name.
	 * @param c
	 *            connection to the KMIP server and where the request will be written.
	 * @param requestID
	 *            the requestID associated with this request.
	 * @param keyName
	 *            the name of the key.
	 * @throws IOException 
	 */

	public static long writeOldLocateRequest(Connection c, long requestID, KeyName keyName) throws IOException {
	    // ========================= Request Message
        RequestMessage requestMessage = new RequestMessage();

        // ========================= Request Header
        RequestHeader rh = requestMessage.getRequestHeader();
        rh.setBatchOrderOption(new BatchOrderOption(true)) ;
        
        // ========================= Request Batch Item
        RequestBatchItem bi = buildLocateItem(requestID, keyName.getName());
        requestMessage.addBatchItem(bi);
 
        writeRequest(c, requestMessage, "writeOldLocateRequest", "Writing KMIP Locate Key Request");
        
        return requestID;
	}

	/**
	 * Writes a KMIP locate request followed by an immediate destroy key request to the connection associated with the requestID.
	 * The key this request is for is identified by its key name.
	 * @param c
	 *            connection to the KMIP server and where the request will be written.
	 * @param requestID
	 *            the requestID associated with this request.
	 * @param keyName
	 *            the name of the key.
	 * @throws IOException 
	 */

	public static long writeDelRequest(Connection c, long requestID, KeyName keyName) throws IOException {
		// Delegates by the plain name string.
		return writeDelRequest(c,requestID, keyName.getName());
	}

	/**
	 * Writes a KMIP locate request followed by an immediate destroy key request to the connection associated with the requestID.
	 * The key this request is for is identified by its key name.
	 * @param c
	 *            connection to the KMIP server and where the request will be written.
	 * @param requestID
	 *            the requestID associated with this request.
	 * @param keyName
	 *            the name of the key.
	 * @throws IOException 
	 */

	public static long writeDelRequest(Connection c, long requestID, String keyName) throws IOException {
	    // ========================= Request Message
        RequestMessage requestMessage = new RequestMessage();

        // ========================= Request Header
        RequestHeader rh = requestMessage.getRequestHeader();
        rh.setBatchOrderOption(new BatchOrderOption(true)) ;
        
        // ========================= Request Batch Item
        RequestBatchItem bi = buildLocateItem(requestID, keyName);
        requestMessage.addBatchItem(bi);
        requestID = c.nextRequestID();
        // The Destroy payload is empty, so it destroys whatever the Locate found. The Destroy id
        // is the one returned.
        bi = new RequestBatchItem(OperationTypes.OperationType.Destroy);
        bi.setBatchId(new BatchItemId(Long.toString(requestID).getBytes()));

        RequestPayload payload = new RequestPayload();
        bi.setRequestPayload(payload);
        requestMessage.addBatchItem(bi);

        writeRequest(c, requestMessage, "writeDelRequest", "Writing KMIP Destroy Key Request");

        return requestID;
	}
	/**
	 * Destroys by UID directly with no Locate. requestID serves both as the batch id and as the
	 * return value.
	 */
	public static long writeDelUIDRequest(Connection c, long requestID, String UID) throws IOException {
	    // ========================= Request Message
        RequestMessage requestMessage = new RequestMessage();

        // ========================= Request Header
        RequestHeader rh = requestMessage.getRequestHeader();
        rh.setBatchOrderOption(new BatchOrderOption(true)) ;
        
        // ========================= Request Batch Item
        RequestBatchItem bi = new RequestBatchItem(OperationTypes.OperationType.Destroy);
        bi.setBatchId(new BatchItemId(Long.toString(requestID).getBytes()));

        RequestPayload payload = new RequestPayload();

        UniqueIdentifier uid = new UniqueIdentifier(UID);
		payload.add(uid);
        bi.setRequestPayload(payload);
        requestMessage.addBatchItem(bi);
 
        writeRequest(c, requestMessage, "writeDelUIDRequest", "Writing KMIP Destroy UID Request");

        return requestID;
	}
	
	/**
	 * Writes a KMIP Add Attribute request to the specified connection, associated with the {@code requestID},
	 * that adds a link attribute to {@code uid} pointing at {@code linkedUid}.
	 * 
	 * The meaning of the link is given by the {@code link} value. 
	 * 
	 * @param conn the Connection to the KMIP Server
	 * @param uid private key unique identifier
	 * @param linkedUid public key unique identifier
	 * @param requestID the unique request ID
	 * @param link the Link Attribute Enumeration value
	 * @throws IOException 
	 */
	public static void writeLinkRequest(Connection conn, UniqueIdentifier uid, UniqueIdentifier linkedUid,
			long requestID, KMIPLinkAttribute.LinkTypes link) throws IOException {
		
		// Request Message
		RequestMessage requestMessage = new RequestMessage();
		// Request Batch Item
		RequestHeader rh = requestMessage.getRequestHeader();
		rh.setBatchOrderOption(new BatchOrderOption(true));
		RequestBatchItem bi = new RequestBatchItem(OperationTypes.OperationType.AddAttribute);
		bi.setBatchId(new BatchItemId(Long.toString(requestID).getBytes()));
		requestMessage.addBatchItem(bi);

		// Request Payload
		RequestPayload payload = new RequestPayload();
		bi.setRequestPayload(payload);

		// UID
		payload.add(uid);

		// Attribute
		Attribute attribute = new Attribute();
		// A Link attribute is added to uid and points at linkedUid. The link value fixes the meaning
		// of the relation.
		AttributeName an = new AttributeName(KMIPAttributeNames.KMIPAttribute.Link);
		attribute.setAttributeName(an);
		LinkType lt = new LinkType(link);
		LinkedObjectIdentifier loi = new LinkedObjectIdentifier(linkedUid.getUniqueIdentifier());
		AttributeValue av = new AttributeValue();
		av.addAttribute(lt);
		av.addAttribute(loi);
		attribute.setAttributeValue(av);

		payload.add(attribute );

		// Write the data buffer to the output stream

		writeRequest(conn, requestMessage, "writeLinkRequest", "Writing KMIP Link Request");
	}


	/**
	 * Query functions are written in list order. qList must not be null, and an empty list sends a
	 * Query with no functions.
	 */
	public static long writeQueryRequest(Connection conn, long requestID, ArrayList<KMIPQueryFunction.Query> qList) throws NAEException {
		
		// Request Message
		RequestMessage requestMessage = new RequestMessage();
		// Request Batch Item
		RequestHeader rh = requestMessage.getRequestHeader();
		rh.setBatchOrderOption(new BatchOrderOption(true));
		RequestBatchItem bi = new RequestBatchItem(OperationTypes.OperationType.Query);
		bi.setBatchId(new BatchItemId(Long.toString(requestID).getBytes()));
		requestMessage.addBatchItem(bi);

		// Request Payload
		RequestPayload payload = new RequestPayload();
		bi.setRequestPayload(payload);

		// Query Function
		for(KMIPQueryFunction.Query q:qList) {
			KMIPQueryFunction qf= new KMIPQueryFunction(q);
			payload.add(qf );
		}
		
		// The IOException is wrapped in NAEException, so callers of this method handle a single
		// exception type.
		try {
			writeRequest(conn, requestMessage, "writeQueryRequest", "Writing KMIP Link Request");
		} catch (IOException e) {
			logger.error("Exception while writing KMIP Query Request {}", e);
			throw new NAEException("Exception while writing KMIP Query Request", e);
		}
		return requestID;
	}
	


	public static void writeDelBatchUIDRequest(Connection conn, List<String> UIDs) throws IOException {
	
		RequestMessage requestMessage = new RequestMessage();
	    // ========================= Request Header
        RequestHeader rh = requestMessage.getRequestHeader();
        rh.setBatchOrderOption(new BatchOrderOption(true)) ;
        
		
		// Each UID gets its own Destroy item and its own id inside one message. An empty list
		// writes a message with no batch items.
		for (String UID: UIDs) {
			long requestID = conn.nextRequestID();
	        RequestBatchItem bi = new RequestBatchItem(OperationTypes.OperationType.Destroy);
	        bi.setBatchId(new BatchItemId(Long.toString(requestID).getBytes()));
	        RequestPayload payload = new RequestPayload();
	        UniqueIdentifier uid = new UniqueIdentifier(UID);
			payload.add(uid);
	        bi.setRequestPayload(payload);
	        requestMessage.addBatchItem(bi);
			
		}

		writeRequest(conn, requestMessage, "writeDelBatchUIDRequest", "Writing KMIP multiple delete request");

	}

	public static void writeDeleteBatchUIDRequest(Connection conn, List<String> UIDs, KMIPAttributes attrs) throws IOException {

		writeBatchAttrRequest(conn, UIDs, attrs, OperationTypes.OperationType.DeleteAttribute);
	}

	public static void writeAddBatchUIDRequest(Connection conn, List<String> UIDs, KMIPAttributes attrs) throws IOException {

		writeBatchAttrRequest(conn, UIDs, attrs, OperationTypes.OperationType.AddAttribute);
	}

	public static void writeModifyBatchUIDRequest(Connection conn, List<String> UIDs, KMIPAttributes attrs) throws IOException {

		writeBatchAttrRequest(conn, UIDs, attrs, OperationTypes.OperationType.ModifyAttribute);
	}
	
	public static void writeBatchAttrRequest(Connection conn, List<String> UIDs, KMIPAttributes attrs, OperationTypes.OperationType operation) throws IOException {

		RequestMessage requestMessage = new RequestMessage();
	    // ========================= Request Header
        RequestHeader rh = requestMessage.getRequestHeader();
        rh.setBatchOrderOption(new BatchOrderOption(true)) ;
        
        
		// The outer loop runs over attributes and the inner loop over UIDs, so items are grouped
		// by attribute. Two attributes and three UIDs give six items. The same Attribute object is
		// reused for every UID. attrs and UIDs must not be null.
		for (Attribute attr: attrs.getAttributeList()) {
			
			for (String UID: UIDs) {
				long requestID = conn.nextRequestID();
		        RequestBatchItem bi = new RequestBatchItem(operation);
		        bi.setBatchId(new BatchItemId(Long.toString(requestID).getBytes()));
		        RequestPayload payload = new RequestPayload();
                UniqueIdentifier uid = new UniqueIdentifier(UID);
				payload.add(uid);
				
				// The index defaults to 0 for every operation, AddAttribute included, and it stays
				// set on the caller's object.
				if (attr.getAttributeIndex() == null) {
					attr.setAttributeIndex(new AttributeIndex(0));
				}
		        payload.add(attr);
		        bi.setRequestPayload(payload);
		        requestMessage.addBatchItem(bi);
				
			}
				
		}

		writeRequest(conn, requestMessage, "writeBatchUIDRequest", "Writing KMIP multiple " + operation.getPrintName() + " request");

	}

	/**
	 * Draws its own id from the connection; nothing is returned.
	 */
	public static void writeRegisterTemplateRequest(Connection c, String name, KMIPTemplate template) throws Exception {
	    // ========================= Request Message
        long requestID = c.nextRequestID();
        RequestMessage requestMessage = new RequestMessage();

        // ========================= Request Header
        RequestHeader rh = requestMessage.getRequestHeader();
        rh.setBatchOrderOption(new BatchOrderOption(true)) ;
        
        RequestBatchItem bi = new RequestBatchItem(OperationTypes.OperationType.Register);
        bi.setBatchId(new BatchItemId(Long.toString(requestID).getBytes()));
        requestMessage.addBatchItem(bi);
 
        RequestPayload payload = new RequestPayload();
        bi.setRequestPayload(payload);

        // The template is registered as an object of type Template under the given name.
        payload.add(new ObjectType(ObjectType.ObjectTypes.Template));
        
        TemplateAttribute ta = new TemplateAttribute(name, template);
        payload.add(ta);
        
        writeRequest(c, requestMessage, "writeRegisterTemplateRequest", "Writing KMIP register template request");
		
	}

	/**
	 * Every typed writer below ends here. In a batching session the message is only queued with
	 * KMIPBatch and the method returns without encoding or writing anything. The batch ids callers
	 * got back are then sent later, as part of the batch.
	 */
	protected static void writeRequest(Connection c, RequestMessage requestMessage, String logMethod,
			String logErrorMessage) throws IOException {
		byte[] encoded = null;
		if (KMIPBatch.isBatchingSession(c)) {
			KMIPBatch.addBatchItem(c, requestMessage);
			return;
		}
		try {
			logger.debug("{} Encoding KMIP request:", logMethod);
			encoded = requestMessage.encode();
			// Only the size is logged; the encoded request may carry key material
			logger.debug("{} Writing KMIP request: {} bytes", logMethod, encoded.length);
			KMIPDebugPrinter printer = new KMIPDebugPrinter();
			// A failure of the debug pretty print is swallowed here, so it can never stop the
			// request from being sent.
			try {
				printer.prettyPrint(encoded);
			} catch (Exception e) {
				e.printStackTrace();
			}
			sendBytes(c, encoded);
	        
        } catch (IOException e) {
            // The IOException is logged and rethrown unchanged, so callers still see the original
            // failure.
            logger.error(logMethod, logErrorMessage, e);
            throw e;   
        }
	}

	public static long writeCertifyRequest(Connection c, String keyName, String certificateName,
			KMIPCertificateRequestTypes.CertificateRequestType kcrt, byte[] certifyRequestBytes) throws Exception {
		// Same request with no extra attributes.
		return writeCertifyRequest(c, keyName, certificateName, kcrt, certifyRequestBytes, null);
	}

	/**
	 * Locates the key by name, then sends a Certify item with no UID, which acts on the located
	 * key. The returned id is the Certify item's id.
	 */
	public static long writeCertifyRequest(Connection c, String keyName, String certificateName,
			KMIPCertificateRequestTypes.CertificateRequestType kcrt, byte[] certifyRequestBytes, KMIPAttributes attrs ) throws Exception {
		long batchID = 0;
		boolean templateUsageMask = false;
	    // ========================= Request Message
        RequestMessage requestMessage = new RequestMessage();

        // ========================= Request Header
        RequestHeader rh = requestMessage.getRequestHeader();
        rh.setBatchOrderOption(new BatchOrderOption(true)) ;
        
		batchID = c.nextRequestID();
        RequestBatchItem bi = buildLocateItem(batchID, keyName);
        requestMessage.addBatchItem(bi);
 
        RequestPayload payload = new RequestPayload();
        RequestBatchItem certifyItem = new RequestBatchItem(OperationTypes.OperationType.Certify);
        certifyItem.setRequestPayload(payload);
        batchID = c.nextRequestID();
        // The id is narrowed to int, so ids beyond Integer.MAX_VALUE wrap. The method still
        // returns the full long.
        certifyItem.setBatchId((int)batchID);
        
        CertificateRequestType crt = new CertificateRequestType(kcrt);
        payload.add(crt);
        payload.add(new CertificateRequest(certifyRequestBytes));
   	   
	    TemplateAttribute ta = new TemplateAttribute();
	    payload.add(ta);

	    NameValue nv = new NameValue();
	    nv.setNameValue(certificateName);
	    NameType nt = new NameType();
	    nt.setNameType((int)KMIPNameAttribute.NameTypes.UninterpretedTextString.getVal());
	    Attribute nameAttr = new Attribute();
	    AttributeName attrName = new AttributeName(KMIPAttributeNames.KMIPAttribute.Name);
	    nameAttr.setAttributeName(attrName );
	    nameAttr.add(nv);
	    nameAttr.add(nt);
	    ta.add(nameAttr);
	    if (attrs != null) {
		    for (Attribute attr: attrs.getAttributeList()) {
		    	if (attr.getAttributeName().getAttributeName() == KMIPAttributeNames.KMIPAttribute.CryptographicUsageMask) {
		    		templateUsageMask = true;
		    	}
		    	// The certificate name already takes index 0. A caller Name attribute must
		    	// therefore carry an index, and that index must not be 0, or NAEException is
		    	// thrown.
		    	if (attr.getAttributeName().equals(attrName) && (attr.getAttributeIndex().getAttributeIndex() == 0)) {
		    		throw new NAEException("KMIPAttributes NAME attribute does not have unique KMIP Attribute Index.");
		    	}
		    	ta.add(attr);
		    }
	    }
	    if (!templateUsageMask) {
	    	Attribute usageMaskattribute = new Attribute();
        
       	    usageMaskattribute.setAttributeName(new AttributeName(KMIPAttributeNames.KMIPAttribute.CryptographicUsageMask.getName()));
       	    AttributeValue cumValue = new AttributeValue();

       	    // Adding the two flags gives the same value as OR-ing them, because they are separate
       	    // bits.
       	    cumValue.setIntegerVal((int)(CryptographicUsageMask.UsageMask.Verify.getValue() + CryptographicUsageMask.UsageMask.Sign.getValue()));
       	    usageMaskattribute.setAttributeValue(cumValue);
       	    ta.add(usageMaskattribute);
        }

        requestMessage.addBatchItem(certifyItem);
	    
		writeRequest(c, requestMessage, "writeCertifyRequest", "KMIP Certify Request");

		return batchID;
	}

	/**
	 * Recertifies the certificate given by uid directly, with no Locate. The same name and usage
	 * mask rules apply as for Certify.
	 */
	public static long writeReCertifyRequest(Connection c, String uid, String recertifiedName,
			KMIPCertificateRequestTypes.CertificateRequestType kcrt, byte[] certifyRequestBytes, Long interval, KMIPAttributes attrs) throws NAEException, KMIPValueException, IOException {
		long batchID = 0;
		boolean templateUsageMask = false;
	    // ========================= Request Message
        RequestMessage requestMessage = new RequestMessage();

        // ========================= Request Header
        RequestHeader rh = requestMessage.getRequestHeader();
        rh.setBatchOrderOption(new BatchOrderOption(true)) ;

        RequestPayload payload = new RequestPayload();
        RequestBatchItem bi = new RequestBatchItem(OperationTypes.OperationType.Recertify);
        bi.setRequestPayload(payload);
        batchID = c.nextRequestID();
        // The id is narrowed to int, so ids beyond Integer.MAX_VALUE wrap.
        bi.setBatchId((int)batchID);
        
        CertificateRequestType crt = new CertificateRequestType(kcrt);
        payload.add(crt);
        payload.add(new UniqueIdentifier(uid));
        // The Offset is sent only when an interval is given.
        if (interval != null) {
            payload.add(new Offset(interval));
        }
        payload.add(new CertificateRequest(certifyRequestBytes));
   	   
	    TemplateAttribute ta = new TemplateAttribute();
	    payload.add(ta);

	    NameValue nv = new NameValue();
	    nv.setNameValue(recertifiedName);
	    NameType nt = new NameType();
	    nt.setNameType((int)KMIPNameAttribute.NameTypes.UninterpretedTextString.getVal());
	    Attribute nameAttr = new Attribute();
	    AttributeName attrName = new AttributeName(KMIPAttributeNames.KMIPAttribute.Name);
	    nameAttr.setAttributeName(attrName );
	    nameAttr.add(nv);
	    nameAttr.add(nt);
	    ta.add(nameAttr);
	    if (attrs != null) {
		    for (Attribute attr: attrs.getAttributeList()) {
		    	if (attr.getAttributeName().getAttributeName() == KMIPAttributeNames.KMIPAttribute.CryptographicUsageMask) {
		    		templateUsageMask = true;
		    	}
		    	if (attr.getAttributeName().equals(attrName) && (attr.getAttributeIndex().getAttributeIndex() == 0)) {
		    		throw new NAEException("KMIPAttributes NAME attribute does not have unique KMIP Attribute Index.");
		    	}
		    	ta.add(attr);
		    }
	    }
	    if (!templateUsageMask) {
	    	Attribute usageMaskattribute = new Attribute();
        
       	    usageMaskattribute.setAttributeName(new AttributeName(KMIPAttributeNames.KMIPAttribute.CryptographicUsageMask.getName()));
       	    AttributeValue cumValue = new AttributeValue();

       	    cumValue.setIntegerVal((int)(CryptographicUsageMask.UsageMask.Verify.getValue() + CryptographicUsageMask.UsageMask.Sign.getValue()));
       	    usageMaskattribute.setAttributeValue(cumValue);
       	    ta.add(usageMaskattribute);
        }

        requestMessage.addBatchItem(bi);
	    
		writeRequest(c, requestMessage, "writeCertifyRequest", "KMIP Certify Request");

		return batchID;}

	public static void writeRevokeRequest(Connection conn, long batchID, String uid, KMIPRevocationReasons reason, Calendar compromiseDate, String message) throws IOException {
	    // ========================= Request Message
        RequestMessage requestMessage = new RequestMessage();

        // ========================= Request Header
        RequestHeader rh = requestMessage.getRequestHeader();
        rh.setBatchOrderOption(new BatchOrderOption(true)) ;

        RequestPayload payload = new RequestPayload();
        RequestBatchItem bi = new RequestBatchItem(OperationTypes.OperationType.Revoke);
        bi.setRequestPayload(payload);
        // The id is narrowed to int, so ids beyond Integer.MAX_VALUE wrap.
        bi.setBatchId((int)batchID);

        payload.add(new UniqueIdentifier(uid));
        payload.add(new RevocationReason(new RevocationReasonCode(reason)));
        // The reason is always sent. The message and the compromise date are sent only when they
        // are non-null.
        if (message != null) {
            payload.add(new RevocationMessage(message));
        }
        requestMessage.addBatchItem(bi);
        if (compromiseDate != null) {
        	payload.add(new CompromiseOccurenceDate(compromiseDate));
        }

		writeRequest(conn, requestMessage, "writeRevokeRequest", "KMIP Revoke Request");
	}

	public static void writeActivateRequest(Connection conn, long batchID, String uid) throws IOException {
	    // ========================= Request Message
        RequestMessage requestMessage = new RequestMessage();

        // ========================= Request Header
        RequestHeader rh = requestMessage.getRequestHeader();
        rh.setBatchOrderOption(new BatchOrderOption(true)) ;

        RequestPayload payload = new RequestPayload();
        RequestBatchItem bi = new RequestBatchItem(OperationTypes.OperationType.Activate);
        bi.setRequestPayload(payload);
        bi.setBatchId((int)batchID);

        payload.add(new UniqueIdentifier(uid));
        requestMessage.addBatchItem(bi);
		writeRequest(conn, requestMessage, "writeActivateRequest", "KMIP Activate Request");
	}
}
