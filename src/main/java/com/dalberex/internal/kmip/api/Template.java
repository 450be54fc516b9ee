/*
 * Collects Attribute members in the order they are added and writes them as one Template
 * structure. The ordered list is also handed out through getAttributes.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Template object: a list of Attributes that Create and Register can refer to by the template's
 * name. Every member must be an Attribute.
 */
public class Template extends TTLVStructure implements TTLVEncoder {
	ArrayList<Attribute> attributes = new ArrayList<Attribute>();

	public Template() {
		setTag(TTLVTag.TagValues.Template);
	}

	public void add(TTLVEncoder attribute) {
		// A member that is not an Attribute fails with ClassCastException at add time, not at
		// encode.
		attributes.add((Attribute) attribute);
	}

	public ArrayList<Attribute> getAttributes() {
		return attributes;
	}

	@Override
	public String toString() {
		return attributes.toString();
	}

	@Override
	public byte[] encode() throws IOException {
		// Attributes are written in insertion order. An empty list gives a structure of length 0.
		ttlvStream.writeKMIPStructure(getTag().getValue(), attributes.toArray(new TTLVEncoder[0]));
		return ttlvByteStream.toByteArray();
	}
}
