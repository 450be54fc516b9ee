/*
 * Builds a KMIP Attribute sequence from a name, an optional index and a value. Every constructor
 * runs the no-arg one, which sets the Attribute tag and an empty AttributeName; the other
 * constructors then replace the name and the value. encode checks that a standard name's type
 * matches the value's type. It then encodes the members into a separate buffer and writes the tag,
 * the Sequence type, the member length and the members.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVOutputStream;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVType;
import com.dalberex.security.nae.KMIPAttributeNames;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Attribute extends TTLVStructure implements TTLVEncoder {
	AttributeName attributeName = null;
	AttributeIndex attributeIndex = null;
	/**
	 * Starts as an empty value so that add works without a value being set first; the constructors
	 * that take a value replace it.
	 */
	AttributeValue attributeValue = new AttributeValue();

	// Constructors
	public Attribute(AttributeName name, AttributeValue value) {
		this();
		attributeName = name;
		attributeValue = value;
	}

	public Attribute(AttributeName name, AttributeIndex index, AttributeValue value) {
		this();
		attributeName = name;
		attributeIndex = index;
		attributeValue = value;
	}

	public Attribute(KMIPAttributeNames.KMIPAttribute kmipAttribute) {
		this();
		attributeName = new AttributeName(kmipAttribute);
	}

	public Attribute(KMIPAttributeNames.KMIPAttribute kmipAttribute, AttributeValue value) {
		this();
		attributeName = new AttributeName(kmipAttribute);
		attributeValue = value;
	}

	public Attribute() {
		this.setTag(TTLVTag.TagValues.Attribute);
		attributeName = new AttributeName();
	}

	public Attribute(String custom, AttributeValue value) {
		this();
		attributeName = new AttributeName(custom);
		attributeValue = value;
	}

	// Setters and getters
	public AttributeName getAttributeName1() {
		return attributeName;
	}

	public AttributeName getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(AttributeName name) {
		attributeName = name;
	}
	
	/**
	 * Changes the existing AttributeName in place instead of replacing it, so this throws
	 * NullPointerException if setAttributeName(AttributeName) stored null earlier.
	 */
	public void setAttributeName(String name) {
		attributeName.setAttributeName(name);
	}

	public AttributeValue getAttributeValue() {
		return attributeValue;
	}

	public void setAttributeValue(AttributeValue value) {
		attributeValue = value;
	}
/**
 * The int is an ordinal into KMIPAttribute.values(), as AttributeName(int) uses it.
 */
public void setAttributeName(int index) {

		attributeName = new AttributeName(index);
	}

	public void add(TTLVEncoder arbitraryValue) {
		attributeValue.addAttribute(arbitraryValue);
	}

	 public AttributeIndex getAttributeIndex() {
		return attributeIndex;
	}

	public void setAttributeIndex(AttributeIndex index) {
		this.attributeIndex = index;
	}

	// Encoder
	@Override
	public byte[] encode() throws IOException {
		// The sequence is built only while the stream is empty; once it is not, encode writes
		// nothing new and returns the byte stream's current contents, so changes made after the
		// first encode are not written.
		if (ttlvStream.size() == 0) {
			// Custom attribute names skip the type check; for a standard name whose type differs
			// from attributeValue.getType(), encode throws IOException before writing any byte.
			if (attributeName.getAttributeName() != KMIPAttributeNames.KMIPAttribute.CustomAttribute) {
				if (attributeName.getAttributeName().getType() != attributeValue.getType()) {
					throw new IOException(
							"Attribute Name type mismatch for " + attributeName.getAttributeName().getName());
				}
			}
			// Encode the members of the sequence
			ByteArrayOutputStream memberBytes = encodeMembers();

			// Write tag
			ttlvStream.writeKMIPTag(getTag().getValue());

			// Write type
			ttlvStream.writeKMIPType(TTLVType.TTLVtypes.Sequence);

			// Write the length and the sequence of members
			ttlvStream.writeKMIPLength(memberBytes.toByteArray().length);
			ttlvStream.write(memberBytes.toByteArray());
		}

		return ttlvByteStream.toByteArray();
	}

	private ByteArrayOutputStream encodeMembers() throws IOException {
		// Encode the sequence members
		ByteArrayOutputStream memberBytes = new ByteArrayOutputStream();
		TTLVOutputStream ttlv = new TTLVOutputStream(memberBytes);

		// Attribute Name
		if (attributeName != null) {
			ttlv.write(attributeName.encode());
		}

		// Optional Attribute Index
		if (attributeIndex != null)
		{
			// An index of 0 is left out, so index 0 and no index encode the same, while index 1 is
			// written.
			if (attributeIndex.getAttributeIndex() != 0) {
				ttlv.write(attributeIndex.encode());
			}
		}

		// Attribute Value
		if (attributeValue != null) {
			ttlv.write(attributeValue.encode());
		}

		return memberBytes;
	}

}
