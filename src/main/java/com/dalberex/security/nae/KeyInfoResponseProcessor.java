/*
 * Turns a KeyInfoResponse into the key's properties, first through SAX callbacks and then through
 * a final header pass. characters collects text, startElement clears it, and endElement files each
 * finished element. Plain values go into scratch fields, and the closing tag of an entry
 * (KeyVersionInfo, CustomAttribute or UsagePolicy) turns those fields into one list item and
 * clears them. processHeader then reads the scalar values and flags and copies the lists into
 * arrays, so it must run after the elements have been read.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.XMLException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

/**
 * Reads the KeyInfoResponse: size, algorithms, flags and permissions, one KeyInfoData per
 * KeyVersionInfo, the version counts, custom attributes (Base64 values) and usage policies.
 */
class KeyInfoResponseProcessor extends AbstractResponseProcessor {
	private static final byte[] startTag = 
			DalberexProvider.toByteArray("<KeyInfoResponse>");
	private static final byte[] endTag = 
			DalberexProvider.toByteArray("</KeyInfoResponse>");
	
	int keySize;
	boolean versioned;
	boolean deletable;
	boolean exportable;
	boolean canEncrypt;
	boolean canDecrypt;
	boolean canWrap;
	boolean canUnwrap;
	boolean canSign;
	boolean canSignV;
	boolean canVerify;
	boolean canDerive;
	boolean canAgree;
	boolean canUsePublic;
	boolean canUsePrivate;
	boolean policyOwner;
	String[] algorithms;
	KeyInfoData[] keyInfoData;
	int allKeyVersions;
	int activeKeyVersions;
	int restrictedKeyVersions;
	int retiredKeyVersions;
	/**
	 * Name to value; null when the reply has no CustomAttributeList.
	 */
	Hashtable customAttributes;
	
	private final List<NAEExtension> policies = new ArrayList<NAEExtension>();
	/**
	 * Filled by endElement and copied into algorithms and keyInfoData by processHeader.
	 */
	private final Vector algorithmList = new Vector();
	private final Vector keyInfoList = new Vector();
	private final Hashtable attributeList = new Hashtable();
	
	/**
	 * Text of the element being read, and the parts of the entry being read.
	 */
	private final StringBuilder text = new StringBuilder();
	private String keyVersion;
	private String keyVersionState;
	private String defaultIV;
	private String fingerprint;
	private String attributeName;
	private String attributeValue;
	private String policyOperation;
	private String policyLimit;
	
	KeyInfoResponseProcessor() throws XMLException{
		super();
		responseStart = startTag;
		responseEnd = endTag;
	}
	
	@Override
	protected void processHeader(){
		// Numbers are trimmed first, since the element text may carry whitespace; anything still
		// non-numeric throws NumberFormatException.
		keySize = Integer.parseInt(getValue("KeySize").trim());
		// Flags are set by presence alone: an empty Versioned element means true, and a missing
		// one means false.
		versioned = doesElementExist("Versioned");
		deletable = doesElementExist("Deletable");
		exportable = doesElementExist("Exportable");
		canEncrypt = doesElementExist("Encrypt");
		canDecrypt = doesElementExist("Decrypt");
		canWrap = doesElementExist("Wrap");
		canUnwrap = doesElementExist("Unwrap");
		canSign = doesElementExist("Sign");
		canSignV = doesElementExist("SignV");
		canVerify = doesElementExist("Verify");
		canDerive = doesElementExist("Derive");
		canAgree = doesElementExist("Agree");
		canUsePublic = doesElementExist("UsePublic");
		canUsePrivate = doesElementExist("UsePrivate");
		policyOwner = doesElementExist("PolicyOwner");
		
		// Snapshots of the lists built by endElement; elements read after this point are not in
		// the arrays.
		algorithms = new String[algorithmList.size()];
		algorithmList.copyInto(algorithms);
		keyInfoData = new KeyInfoData[keyInfoList.size()];
		keyInfoList.copyInto(keyInfoData);
		
		allKeyVersions = Integer.parseInt(getValue("AllKeyVersions").trim());
		activeKeyVersions = Integer.parseInt(getValue("ActiveKeyVersions").trim());
		restrictedKeyVersions = Integer.parseInt(getValue("RestrictedKeyVersions").trim());
		retiredKeyVersions = Integer.parseInt(getValue("RetiredKeyVersions").trim());
		
		// An empty CustomAttributeList yields an empty table, because the field takes the shared
		// table itself.
		if(doesElementExist("CustomAttributeList"))
			customAttributes = attributeList;
	}
	
	List<NAEExtension> getPolicies(){
		return policies;
	}
	
	@Override
	public void characters(char[] ch, int start, int len) throws SAXException{
		super.characters(ch, start, len);
		text.append(ch, start, len);
	}
	
	@Override
	public void startElement(String name, AttributeList attributes){
		super.startElement(name, attributes);
		// Together with the clearing in endElement, this leaves in text only the characters since
		// the last tag. A container element's value therefore never includes its children's text.
		text.setLength(0);
	}
	
	@Override
	public void endElement(String name) throws SAXException{
		super.endElement(name);
		String value = text.toString().trim();
		text.setLength(0);
		if(name.equals("Algorithm")){
			algorithmList.addElement(value);
		} else if(name.equals("KeyVersion")){
			keyVersion = value;
		} else if(name.equals("KeyVersionState")){
			keyVersionState = value;
		} else if(name.equals("DefaultIV")){
			defaultIV = value;
		} else if(name.equals("Fingerprint")){
			fingerprint = value;
		} else if(name.equals("KeyVersionInfo")){
			try {
				// Integer.parseInt also throws NumberFormatException on null, so an entry without
				// a KeyVersion is reported as "Invalid key version: null".
				keyInfoList.addElement(new KeyInfoData(Integer.parseInt(keyVersion), keyVersionState, defaultIV, fingerprint));
			} catch(NumberFormatException e){
				throw new SAXException("Invalid key version: " + keyVersion);
			}
			// Cleared so that a field missing from the next entry reads null rather than this
			// entry's value.
			keyVersion = null;
			keyVersionState = null;
			defaultIV = null;
			fingerprint = null;
		} else if(name.equals("Name")){
			// Any Name element sets this, not only one inside a CustomAttribute. A repeated name
			// later replaces the earlier value in the table.
			attributeName = value;
		} else if(name.equals("Value")){
			attributeValue = value;
		} else if(name.equals("CustomAttribute")){
			// Values travel Base64 encoded, as CustomAttributes.write sends them.
			attributeList.put(attributeName, DalberexProvider.toString(Base64.decode(attributeValue)));
			attributeName = null;
			attributeValue = null;
		} else if(name.equals("Operation")){
			policyOperation = value;
		} else if(name.equals("Limit")){
			policyLimit = value;
		} else if(name.equals("UsagePolicy")){
			try {
				// Limit is parsed the same way: a missing or non-numeric Limit ends the parse with
				// a SAXException that names the value.
				policies.add(new NAEPolicy(policyOperation, Integer.parseInt(policyLimit)));
			} catch(NumberFormatException e){
				throw new SAXException("Invalid policy limit: " + policyLimit);
			}
			policyOperation = null;
			policyLimit = null;
		}
	}
}
