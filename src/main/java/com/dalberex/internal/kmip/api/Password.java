/*
 * Encodes a password as a TTLV item: encode writes the Password tag and then the string as a KMIP
 * text string into the inherited stream, and returns the bytes written there.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

class Password extends TTLVStructure implements TTLVEncoder {
    
    public Password(String p) {
	password = p;
	setTag(TTLVTag.TagValues.Password);
    }
    
    @Override
    public byte[] encode() throws IOException {
	ttlvStream.writeKMIPTag(getTag().getValue());
	ttlvStream.writeKMIPTextString(password);
	return ttlvByteStream.toByteArray();
    }

    String password;
    
}
