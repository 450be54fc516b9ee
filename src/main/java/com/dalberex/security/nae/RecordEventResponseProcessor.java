/*
 * Response processor set up with the RecordEventResponse start and end tags and a header step that
 * does nothing.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.XMLException;

/**
 * Matches RecordEventResponse tags. The response carries no header data to extract.
 */
class RecordEventResponseProcessor extends AbstractResponseProcessor {
	private static final byte[] startTag = 
			DalberexProvider.toByteArray("<RecordEventResponse>");
	private static final byte[] endTag = 
			DalberexProvider.toByteArray("</RecordEventResponse>");
	
	RecordEventResponseProcessor() throws XMLException{
		super();
		// Assigned after super() returns, so the base constructor has finished; the static tag
		// arrays are shared by all instances, not copied.
		responseStart = startTag;
		responseEnd = endTag;
	}
	
	@Override
	protected void processHeader(){
	}
}
