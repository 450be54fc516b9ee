/*
 * Reads the server's reply to a key delete request. It sets the KeyDelResponse tags that bound the
 * reply, and the empty processHeader extracts no fields from it.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.XMLException;

class KeyDeleteResponseProcessor extends AbstractResponseProcessor {
	private static final byte[] startTag = 
			DalberexProvider.toByteArray("<KeyDelResponse>");
	private static final byte[] endTag = 
			DalberexProvider.toByteArray("</KeyDelResponse>");
	
	/**
	 * Class Constructor
	 * @throws XMLException
	 */
	KeyDeleteResponseProcessor() throws XMLException{
		super();
		responseStart = startTag;
		responseEnd = endTag;
	}
	
	@Override
	protected void processHeader(){
		return ;
			
	}
}
