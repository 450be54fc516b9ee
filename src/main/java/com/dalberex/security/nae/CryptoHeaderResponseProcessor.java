/*
 * Sets the base class's markers to CryptoResponse so that the reply to a crypto header is
 * recognised; the empty processHeader reads no values from it.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.XMLException;

/**
 * Matches the CryptoResponse that answers a crypto request header. The output follows as data units.
 */
class CryptoHeaderResponseProcessor extends AbstractResponseProcessor {
	private static final byte[] startTag = 
			DalberexProvider.toByteArray("<CryptoResponse>");
	private static final byte[] endTag = 
			DalberexProvider.toByteArray("</CryptoResponse>");
	
	CryptoHeaderResponseProcessor() throws XMLException{
		super();
		responseStart = startTag;
		responseEnd = endTag;
	}
	
	@Override
	protected void processHeader(){
	}
}
