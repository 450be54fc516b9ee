/*
 * Gives the base reader the byte tags of a KeyVersionModifyResponse. Nothing is extracted, so a
 * completed read is the only result.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.XMLException;

/**
 * Matches KeyVersionModifyResponse tags. The response carries no header data to extract.
 */
class KeyVersionModifyResponseProcessor extends AbstractResponseProcessor {
	/**
	 * Built once per class and shared by all instances.
	 */
	private static final byte[] startTag = 
			DalberexProvider.toByteArray("<KeyVersionModifyResponse>");
	private static final byte[] endTag = 
			DalberexProvider.toByteArray("</KeyVersionModifyResponse>");
	
	KeyVersionModifyResponseProcessor() throws XMLException{
		super();
		responseStart = startTag;
		responseEnd = endTag;
	}
	
	@Override
	protected void processHeader(){
	}
}
