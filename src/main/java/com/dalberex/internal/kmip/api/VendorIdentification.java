package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/*
 * A Vendor Identification value is an ASCII-encoded string typically consisting of the name of the vendor and the model name or number. The
 * maximum number of characters is vendor-specific.
 */
public class VendorIdentification extends TTLVStructure implements TTLVEncoder {

    /**
     * The string is stored as given. Its length and character set are not checked here, though the
     * value is meant to be ASCII.
     */
    public VendorIdentification(String s) {
        this();
        identification = s;
    }
    
    public VendorIdentification() {
        setTag(TTLVTag.TagValues.VendorIdentification);
    }
    
    public String getVendorIdentification() {
        return identification;
    }

    public void setVendorIdentification(String vendorIdentification) {
        identification = vendorIdentification;
    }
    
    @Override
    public String toString() {
        return identification;
    }

    @Override
    public byte[] encode() throws IOException {
        // The tag is written first, then the string as a TextString. Whatever the setter last
        // stored is what gets written.
        ttlvStream.writeKMIPTag(getTag().getValue());
        ttlvStream.writeKMIPTextString(identification);
        return ttlvByteStream.toByteArray();
    }

    String identification;
    
}
