/*
 * Response processor whose only setup is the pair of RandGenResponse tags; it reads nothing from
 * the header.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.XMLException;

/**
 * Matches RandGenResponse tags. The random bytes follow as one data unit.
 */
class RandGenResponseProcessor extends AbstractResponseProcessor {
	private static final byte[] startTag = 
			DalberexProvider.toByteArray("<RandGenResponse>");
	private static final byte[] endTag = 
			DalberexProvider.toByteArray("</RandGenResponse>");
	
	RandGenResponseProcessor() throws XMLException{
		super();
		// Set after super() returns, so these tags replace whatever the base constructor left; all
		// instances share the same static arrays.
		responseStart = startTag;
		responseEnd = endTag;
	}
	
	@Override
	protected void processHeader(){
	}
}
