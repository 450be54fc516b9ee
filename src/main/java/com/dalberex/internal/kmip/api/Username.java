/*
 * Encodes a user name as a TTLV item: encode writes the Username tag and then the string as a KMIP
 * text string into the inherited stream, and returns the bytes written there.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

class Username  extends TTLVStructure implements TTLVEncoder {
    
    public Username(String u) {
	username = u;
	setTag(TTLVTag.TagValues.Username);
    }
    
    @Override
    public byte[] encode() throws IOException {
	ttlvStream.writeKMIPTag(getTag().getValue());
	ttlvStream.writeKMIPTextString(username);
	return ttlvByteStream.toByteArray();
    }
    

    String username;
    
}
