/*
 * Wraps a key algorithm name as an <Algorithm> XML element. The constructor validates the name and
 * stores its converted bytes. write then emits those bytes between fixed open and close tags, and
 * getAlgorithmName returns the original string.
 */
package com.dalberex.security.nae;

import java.io.IOException;
import java.io.OutputStream;

class AlgorithmElement extends XMLElement {
	private static final byte[] openTag = 
			DalberexProvider.toByteArray("<Algorithm>");
	private static final byte[] closeTag = 
			DalberexProvider.toByteArray("</Algorithm>\n");
	private String algorithmName;
	/**
	 * Class Constructor
	 * @param algorithmName
	 */
	public AlgorithmElement(String algorithmName){
		super();
		if(algorithmName==null)
			throw new IllegalArgumentException("Null algorithm name");
		
		value = DalberexProvider.toByteArray(algorithmName);	
		this.algorithmName  = algorithmName;
		// These limits apply to the converted byte array, not to the string: 256 bytes passes and
		// 257 is rejected.
		if(value.length == 0)
			throw new IllegalArgumentException("Empty algorithm name");
		if(value.length > 256)
			throw new IllegalArgumentException("Algorithm name " +
					"length exceeds 256");
		
	}
	
	/**
	 * Writes the element to the stream
	 * @param out
	 * @throws IOException
	 */
	public void write(OutputStream out) throws IOException {
		out.write(AlgorithmElement.openTag);
		out.write(value);
		out.write(AlgorithmElement.closeTag);
	}
	
	
	public String getAlgorithmName(){
		return algorithmName;
	}
}
