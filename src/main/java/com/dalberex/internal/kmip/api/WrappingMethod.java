/*
 * Holds one wrapping-method choice and encodes it as a TTLV enumeration: the Wrapping Method tag
 * followed by the numeric value of the chosen WrappingMethodType.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

public class WrappingMethod extends TTLVStructure implements TTLVEncoder {

    public WrappingMethod(WrappingMethodTypes.WrappingMethodType t) {
	this();
	methodType = t;
    }     
    
    public WrappingMethod() {
	setTag(TTLVTag.TagValues.WrappingMethod);
    }

    public WrappingMethodTypes.WrappingMethodType getWrappingMethodType() {
	return methodType;
    }

    public void setWrappingMethodType(WrappingMethodTypes.WrappingMethodType type) {
	methodType = type; 
    }
    
    public void setWrappingMethodType(int ordinal) {
	WrappingMethodTypes.WrappingMethodType[] wmt = WrappingMethodTypes.WrappingMethodType.values();
	// Takes the 1-based enumeration code, not a Java ordinal; values() follows declaration order,
	// so 3 gives index 2, EncryptThenMACSign, while 0 or anything above 5 throws
	// ArrayIndexOutOfBoundsException.
	methodType = wmt[ordinal - 1];
    }
    
    @Override
    public String toString() {
	return methodType.getPrintName();
    }

    @Override
    public byte[] encode() throws IOException {
	// Rejects an unset type before anything is written, so no lone tag reaches the stream.
	if (methodType == null) {
	    throw new IOException("Operation cannot be null");
	}
	ttlvStream.writeKMIPTag(getTag().getValue());
	ttlvStream.writeKMIPEnumeration(methodType.getValue());
	return ttlvByteStream.toByteArray();
    }
    
    WrappingMethodTypes.WrappingMethodType methodType = null;
    
}
