/*
 * Wraps a certificate authority name as a <CAName> XML element. The name is validated once at
 * construction and written later between fixed open and close tags.
 */
package com.dalberex.security.nae;

import java.io.IOException;
import java.io.OutputStream;

class CANameElement extends XMLElement {
	
	private static final byte[] openTag = 
			DalberexProvider.toByteArray("<CAName>");
	private static final byte[] closeTag = 
			DalberexProvider.toByteArray("</CAName>\n");
	private String caName;
	/**
	 * Class Constructor
	 * @param caName
	 */
	public CANameElement(String caName){
		super();
		if(caName==null)
			throw new IllegalArgumentException("Null cert authority name");
		this.caName  = caName;
		setValue(DalberexProvider.toByteArray(caName));
		// The checks measure the stored bytes, not the string's characters: zero bytes throws, 256
		// bytes passes and 257 throws.
		if(value.length == 0)
			throw new IllegalArgumentException("Empty cert authority name");
		if(value.length > 256)
			throw new IllegalArgumentException("Cert authority name " +
					"length exceeds 256");
		
	}
	
	/**
	 * Writes the element to the stream
	 * @param out
	 * @throws IOException
	 */
	public void write(OutputStream out) throws IOException {
		out.write(CANameElement.openTag);
		out.write(value);
		out.write(CANameElement.closeTag);
	}
	
}
