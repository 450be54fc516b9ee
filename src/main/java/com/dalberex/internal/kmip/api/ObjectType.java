/*
 * Maps KMIP object type numbers 1 to 8 onto the ObjectTypes constants and writes the chosen one as
 * a tagged enumeration; decoded numbers are matched by value, and an unmatched one leaves the
 * element unencodable.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;

/**
 * Object Type enumeration element.
 */
public class ObjectType extends TTLVStructure implements TTLVEncoder {
	/**
	 * Declared in value order with no gap, since callers map a value v to values()[v - 1].
	 */
	public enum ObjectTypes {
		/**
		 * Value order doubles as array order: value 3 maps to values()[2], PublicKey, so a new
		 * type belongs at the end with the next number.
		 */
		Certificate("Certificate", 1),
		SymmetricKey("Symmetric Key", 2),
		PublicKey("Public Key", 3),
		PrivateKey("Private Key", 4),
		SplitKey("Split Key", 5),
		Template("Template", 6),
		SecretData("Secret Data", 7),
		OpaqueObject("Opaque Object", 8);

		private String printName;
		private long value;

		private ObjectTypes(String printName, long value) {
			this.printName = printName;
			this.value = value;
		}

		public String getPrintName() {
			return printName;
		}

		public long getValue() {
			return value;
		}
	}

	/**
	 * Null until a constructor argument or setObjectType supplies a listed type.
	 */
	ObjectTypes objectType = null;

	public ObjectType() {
		setTag(TTLVTag.TagValues.ObjectType);
	}

	public ObjectType(ObjectTypes value) {
		this();
		objectType = value;
	}

	public ObjectTypes getObjectType() {
		return objectType;
	}

	/**
	 * A value not listed leaves this empty.
	 */
	public void setObjectType(int value) {
		// For example, 4 selects PrivateKey and toString gives Private Key; 9 matches nothing, so
		// toString gives unknown.
		objectType = byValue(ObjectTypes.values(), ObjectTypes::getValue, value);
	}

	@Override
	public String toString() {
		return objectType == null ? "unknown" : objectType.getPrintName();
	}

	@Override
	public byte[] encode() throws IOException {
		if (objectType == null) {
			throw new IOException("ObjectType cannot be null");
		}
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPEnumeration(objectType.getValue());
		return ttlvByteStream.toByteArray();
	}
}
