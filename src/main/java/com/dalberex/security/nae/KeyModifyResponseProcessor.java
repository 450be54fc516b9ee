/*
 * Supplies the byte tags that bound a KeyModifyResponse to the base reader. Success is all the
 * caller learns, because processHeader stores nothing.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.XMLException;

/**
 * Matches KeyModifyResponse tags. The response carries no header data to extract.
 */
class KeyModifyResponseProcessor extends AbstractResponseProcessor {
	private static final byte[] startTag = 
			DalberexProvider.toByteArray("<KeyModifyResponse>");
	private static final byte[] endTag = 
			DalberexProvider.toByteArray("</KeyModifyResponse>");
	
	KeyModifyResponseProcessor() throws XMLException{
		super();
		// Set in the constructor, so every instance shares the same static tag arrays.
		responseStart = startTag;
		responseEnd = endTag;
	}
	
	@Override
	protected void processHeader(){
	}
}
