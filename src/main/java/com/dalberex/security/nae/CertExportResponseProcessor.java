/*
 * Recognises the KeyCertificateExportResponse element through the base class's markers. After
 * parsing, getCertificateData returns the certificate text.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.xml.AbstractResponseProcessor;
import com.dalberex.internal.xml.XMLException;

/**
 * Reads the PEM text of a certificate from the KeyCertificateExportResponse.
 */
class CertExportResponseProcessor extends AbstractResponseProcessor {
	private static final byte[] startTag = 
			DalberexProvider.toByteArray("<KeyCertificateExportResponse>");
	private static final byte[] endTag = 
			DalberexProvider.toByteArray("</KeyCertificateExportResponse>");
	
	CertExportResponseProcessor() throws XMLException{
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
	String getCertificateData(){
		// Looks the value up by element name in the base class.
		return getValue("CertificateData");
	}
}
