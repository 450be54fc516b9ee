/*
 * Collects keys from a KeyQueryResponse as its elements close. KeyName and KeyType are held until
 * the Key element ends, which adds one key and clears both. processHeader then copies the
 * collected list into keys.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.XMLException;

import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

/**
 * Builds one key object per Key entry of the KeyQueryResponse, by its KeyType (Secret, Public or
 * Private). Certificates are not keys and are left out. The caller sets the session.
 */
class KeyQueryResponseProcessor extends AbstractResponseProcessor {
	private static final byte[] startTag = 
			DalberexProvider.toByteArray("<KeyQueryResponse>");
	private static final byte[] endTag = 
			DalberexProvider.toByteArray("</KeyQueryResponse>");
	
	NAEKey[] keys;
	
	private final Vector keyList = new Vector();
	private final StringBuilder text = new StringBuilder();
	private String keyName;
	private String keyType;
	
	KeyQueryResponseProcessor() throws XMLException{
		super();
		responseStart = startTag;
		responseEnd = endTag;
	}
	
	@Override
	protected void processHeader(){
		keys = new NAEKey[keyList.size()];
		keyList.copyInto(keys);
	}
	
	@Override
	public void characters(char[] ch, int start, int len) throws SAXException{
		super.characters(ch, start, len);
		text.append(ch, start, len);
	}
	
	@Override
	public void endElement(String name) throws SAXException{
		super.endElement(name);
		if(name.equals("KeyName")){
			// Taken without trimming, unlike the type, so surrounding whitespace in the name is
			// kept.
			keyName = text.toString();
		} else if(name.equals("KeyType")){
			keyType = text.toString().trim();
		} else if(name.equals("Key")){
			// A type other than these three, or no type at all, adds nothing but still clears the
			// held name and type.
			if("Secret".equals(keyType))
				keyList.addElement(new NAESecretKey(keyName, null));
			else if("Public".equals(keyType))
				keyList.addElement(new NAEPublicKey(keyName, null));
			else if("Private".equals(keyType))
				keyList.addElement(new NAEPrivateKey(keyName, null));
			keyName = null;
			keyType = null;
		}
		// Cleared after every end tag as well as every start tag, so each element's text is only
		// what came after the last tag.
		text.setLength(0);
	}
	
	@Override
	public void startElement(String name, AttributeList attributes){
		super.startElement(name, attributes);
		text.setLength(0);
	}
}
