/*
 * Reads the server's reply to a key generation request. It gives the inherited response handling
 * the tags that bound a KeyGenResponse, and the empty processHeader extracts no header fields.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.XMLException;

class KeyGenResponseProcessor extends AbstractResponseProcessor {
	
	private static final byte[] startTag = 
			DalberexProvider.toByteArray("<KeyGenResponse>");
	private static final byte[] endTag = 
			DalberexProvider.toByteArray("</KeyGenResponse>");
	private final String keyNameTag = "KeyName";
	
	/**
	 * Class Constructor
	 * @throws XMLException
	 */
	KeyGenResponseProcessor() throws XMLException{
		super();
		responseStart = startTag;
		responseEnd = endTag;
	}
	
	@Override
	protected void processHeader(){
		return ;
	}
	
	
}
