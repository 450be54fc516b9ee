/*
 * Reads from the KeyUsageResponse how often a key was exported, used to encrypt and used to
 * decrypt; the counts are set when its header is processed.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.XMLException;

/**
 * Reads the usage counters of a key from the KeyUsageResponse.
 */
class KeyUsageResponseProcessor extends AbstractResponseProcessor {
	private static final byte[] startTag = 
			DalberexProvider.toByteArray("<KeyUsageResponse>");
	private static final byte[] endTag = 
			DalberexProvider.toByteArray("</KeyUsageResponse>");
	
	int numExport;
	int numEncrypt;
	int numDecrypt;
	
	KeyUsageResponseProcessor() throws XMLException{
		super();
		responseStart = startTag;
		responseEnd = endTag;
	}
	
	@Override
	protected void processHeader(){
		// Each count is trimmed before parsing; a non-numeric value throws NumberFormatException
		// out of processHeader.
		numExport = Integer.parseInt(getValue("NumExport").trim());
		numEncrypt = Integer.parseInt(getValue("NumEncrypt").trim());
		numDecrypt = Integer.parseInt(getValue("NumDecrypt").trim());
	}
}
