/*
 * Recognises the CAExportResponse element through the base class's markers. Once the base class
 * has parsed a reply, getCACertificateData returns its CertificateData value.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.XMLException;

/**
 * Reads the PEM text of a CA certificate from the CAExportResponse.
 */
class CAExportResponseProcessor extends AbstractResponseProcessor {
	private static final byte[] startTag = 
			DalberexProvider.toByteArray("<CAExportResponse>");
	private static final byte[] endTag = 
			DalberexProvider.toByteArray("</CAExportResponse>");
	
	CAExportResponseProcessor() throws XMLException{
		super();
		responseStart = startTag;
		responseEnd = endTag;
	}
	
	@Override
	protected void processHeader(){
	}
	
	/**
	 * Null when the reply has no CertificateData.
	 */
	String getCACertificateData(){
		// Looks the value up by element name in the base class.
		return getValue("CertificateData");
	}
}
