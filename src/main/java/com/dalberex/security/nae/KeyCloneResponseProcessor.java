/*
 * Reads the server's reply to a key clone request. It gives the inherited response handling the
 * tags that bound a KeyCloneResponse, and the empty processHeader extracts no further fields.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.XMLException;

class KeyCloneResponseProcessor extends AbstractResponseProcessor{
	private static final byte[] startTag = 
			DalberexProvider.toByteArray("<KeyCloneResponse>");
	private static final byte[] endTag = 
			DalberexProvider.toByteArray("</KeyCloneResponse>");
	
	/**
	 * Class Constructor
	 * @throws XMLException
	 */
	KeyCloneResponseProcessor() throws XMLException{
		super();
		responseStart = startTag;
		responseEnd = endTag;
	}
	
	@Override
	protected void processHeader() throws NAEException{
		return ;
	}
	
	
}
