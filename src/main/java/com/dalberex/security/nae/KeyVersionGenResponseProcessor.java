/*
 * Pulls the new version number out of a KeyVersionGenResponse; callers read it through
 * getKeyVersion after processing.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.XMLException;

/**
 * Reads the number of the new key version from the KeyVersionGenResponse.
 */
class KeyVersionGenResponseProcessor extends AbstractResponseProcessor {
	private static final byte[] startTag = 
			DalberexProvider.toByteArray("<KeyVersionGenResponse>");
	private static final byte[] endTag = 
			DalberexProvider.toByteArray("</KeyVersionGenResponse>");
	
	private int keyVersion;
	
	KeyVersionGenResponseProcessor() throws XMLException{
		super();
		responseStart = startTag;
		responseEnd = endTag;
	}
	
	@Override
	protected void processHeader(){
		// Trimmed before parsing; a non-numeric value throws NumberFormatException.
		keyVersion = Integer.parseInt(getValue("KeyVersion").trim());
	}
	
	/**
	 * Returns 0, the field's default, until processHeader has run.
	 */
	int getKeyVersion(){
		return keyVersion;
	}
}
