/*
 * Holds an item the model has no class for and writes it back as TTLV. Unlike the other elements,
 * it encodes into a fresh stream on every call, so repeated encodes give the same bytes.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Catch-all for items the model has no class for: a leaf keeps its tag and its value as text, and
 * an unknown structure keeps its members (the decoder does not pass a structure's tag, so that
 * stays 0).
 */
public class Extension implements TTLVEncoder {
	/**
	 * Stays 0 after the no-argument constructor.
	 */
	int extensionTag = 0;
	String value = null;
	ArrayList<TTLVEncoder> members = new ArrayList<TTLVEncoder>();

	public Extension() {
	}

	public Extension(int tag, String value) {
		this.extensionTag = tag;
		this.value = value;
	}

	public int getExtensionTag() {
		return extensionTag;
	}

	public String getValue() {
		return value;
	}

	public void add(TTLVEncoder member) {
		members.add(member);
	}

	@Override
	public String toString() {
		// Prints the tag in hex, then the text value if there are no members, otherwise the member
		// list.
		return "Extension " + Integer.toHexString(extensionTag) + ": " + (members.isEmpty() ? value : members);
	}

	/**
	 * A leaf is written back as a Text String, whatever its type was.
	 */
	@Override
	public byte[] encode() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		TTLVOutputStream ttlv = new TTLVOutputStream(bytes);
		// Having no members is what marks a leaf. An Extension built with a tag and a value that
		// is then given members is written as a structure, and its value is left out.
		if (members.isEmpty()) {
			ttlv.writeKMIPTag(extensionTag);
			ttlv.writeKMIPTextString(value);
		} else {
			ttlv.writeKMIPStructure(extensionTag, members.toArray(new TTLVEncoder[0]));
		}
		return bytes.toByteArray();
	}
}
