/*
 * Reads the server's reply to a key import request. It sets the tags that bound a
 * KeyImportResponse, and the empty processHeader extracts nothing further.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.XMLException;

class KeyImportResponseProcessor extends AbstractResponseProcessor {
	private static final byte[] startTag = 
			DalberexProvider.toByteArray("<KeyImportResponse>");
	private static final byte[] endTag = 
			DalberexProvider.toByteArray("</KeyImportResponse>");
	
	KeyImportResponseProcessor() throws XMLException{
		super();
		responseStart = startTag;
		responseEnd = endTag;
	}
	
	@Override
	protected void processHeader() throws NAEException {
	}
}
