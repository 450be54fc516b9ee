/*
 * Holds one link type as a KMIPLinkAttribute.LinkTypes constant and writes it as a tagged
 * enumeration; decoding sets it from the raw number, and encoding refuses an empty value.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.security.nae.KMIPLinkAttribute;
import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Link Type enumeration element inside a Link attribute value.
 */
public class LinkType extends TTLVStructure implements TTLVEncoder {
	KMIPLinkAttribute.LinkTypes linkType = null;

	public LinkType() {
		setTag(TTLVTag.TagValues.LinkType);
	}

	public LinkType(KMIPLinkAttribute.LinkTypes value) {
		this();
		linkType = value;
	}

	/**
	 * A value not listed leaves this empty.
	 */
	public void setLinkType(int value) {
		// The int is matched against each constant's getValue, so the stored constant, not the raw
		// number, decides what encode writes back.
		linkType = byValue(KMIPLinkAttribute.LinkTypes.values(), KMIPLinkAttribute.LinkTypes::getValue, value);
	}

	@Override
	public String toString() {
		return linkType == null ? "unknown" : linkType.getPrintName();
	}

	@Override
	public byte[] encode() throws IOException {
		// Throwing here keeps an unmatched decoded number from being written out as an
		// enumeration.
		if (linkType == null) {
			throw new IOException("LinkType cannot be null");
		}
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPEnumeration(linkType.getValue());
		return ttlvByteStream.toByteArray();
	}
}
