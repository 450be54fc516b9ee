/*
 * Sets the base class's start and end markers to KeyDelResponse so that the reply to a certificate
 * delete is recognised. The empty processHeader reads nothing, so any error reply is handled by
 * the base class.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.XMLException;

/**
 * Matches the KeyDelResponse to deleting a certificate. The response carries no header data to extract.
 */
class CertDestroyResponseProcessor extends AbstractResponseProcessor {
	private static final byte[] startTag = 
			DalberexProvider.toByteArray("<KeyDelResponse>");
	private static final byte[] endTag = 
			DalberexProvider.toByteArray("</KeyDelResponse>");
	
	CertDestroyResponseProcessor() throws XMLException{
		super();
		responseStart = startTag;
		responseEnd = endTag;
	}
	
	@Override
	protected void processHeader(){
	}
}
