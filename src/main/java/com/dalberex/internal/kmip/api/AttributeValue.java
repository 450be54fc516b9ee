/*
 * Holds one KMIP attribute value, either as a single typed leaf (a type plus a boxed value) or as
 * a structure of member encoders, and encodes it under the Attribute Value tag. A leaf setter
 * records both the type and the value, while adding a member switches the type to Sequence. encode
 * then writes either all members as one structure, or the tag followed by the leaf value chosen by
 * type. The getters cast the stored object, so each one fits only the setter of its own type.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVType;
import com.dalberex.internal.ttlv.TTLVUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The value of an Attribute: one leaf of any KMIP type, or a structure (Name, Link, ...) whose
 * members are kept in the order added. getType() is compared with the type the attribute name
 * declares. The decoder picks the setter from the item type, e.g. setDateTimeVal(Calendar), and
 * passes structure members to add, so this class has no set&lt;Member class&gt; methods.
 */
public class AttributeValue extends TTLVStructure implements TTLVEncoder {
	/**
	 * Stays null until a setter or add runs, and encode refuses to run while it is null.
	 */
	TTLVType.TTLVtypes type = null;
	Object value = null;
	/**
	 * Members remain here even if a later leaf setter changes the type, but they are encoded only
	 * while type is Sequence.
	 */
	ArrayList<TTLVEncoder> attributes = new ArrayList<TTLVEncoder>();

	public AttributeValue() {
		setTag(TTLVTag.TagValues.AttributeValue);
	}

	public TTLVType.TTLVtypes getType() {
		return type;
	}

	private void set(TTLVType.TTLVtypes type, Object value) {
		this.type = type;
		this.value = value;
	}

	public void setIntegerVal(int value) {
		set(TTLVType.TTLVtypes.Integer, value);
	}

	public void setLongIntegerVal(long value) {
		set(TTLVType.TTLVtypes.LongInteger, value);
	}

	public void setEnumerationVal(long value) {
		set(TTLVType.TTLVtypes.Enumeration, value);
	}

	/**
	 * Widening to long makes sure the value is always stored as a Long, which getEnumerationVal
	 * and encode cast to.
	 */
	public void setEnumerationVal(int value) {
		setEnumerationVal((long) value);
	}

	public void setBooleanVal(boolean value) {
		set(TTLVType.TTLVtypes.Boolean, value);
	}

	public void setTextStringVal(String value) {
		set(TTLVType.TTLVtypes.TextString, value);
	}

	public void setByteStringVal(byte[] value) {
		set(TTLVType.TTLVtypes.ByteString, value);
	}

	public void setDateTimeVal(Calendar value) {
		set(TTLVType.TTLVtypes.DateTime, value);
	}

	public void setIntervalVal(long value) {
		set(TTLVType.TTLVtypes.Interval, value);
	}

	/**
	 * Calling this after a setter of another type, such as setLongIntegerVal, throws
	 * ClassCastException.
	 */
	public int getIntegerVal() {
		return (Integer) value;
	}

	public long getEnumerationVal() {
		return (Long) value;
	}

	public String getTextStringVal() {
		return (String) value;
	}

	public Calendar getDateTimeVal() {
		return (Calendar) value;
	}

	/**
	 * Adds a member of a structured value; the value becomes a structure.
	 */
	public void add(TTLVEncoder member) {
		addAttribute(member);
	}

	public void addAttribute(TTLVEncoder member) {
		// Any leaf value set earlier stays in value but is no longer encoded.
		type = TTLVType.TTLVtypes.Sequence;
		attributes.add(member);
	}

	public ArrayList<TTLVEncoder> getAttributes() {
		return attributes;
	}

	@Override
	public String toString() {
		if (type == TTLVType.TTLVtypes.Sequence) {
			return attributes.toString();
		} else if (value instanceof byte[]) {
			return TTLVUtil.toHexString((byte[]) value);
		} else if (value instanceof Calendar) {
			return ((Calendar) value).getTime().toString();
		}
		return String.valueOf(value);
	}

	@Override
	public byte[] encode() throws IOException {
		if (type == null) {
			throw new IOException("Attribute Value is not set");
		}
		if (type == TTLVType.TTLVtypes.Sequence) {
			ttlvStream.writeKMIPStructure(getTag().getValue(), attributes.toArray(new TTLVEncoder[0]));
			return ttlvByteStream.toByteArray();
		}
		ttlvStream.writeKMIPTag(getTag().getValue());
		switch (type) {
		case Integer:
			ttlvStream.writeKMIPInteger((Integer) value);
			break;
		case LongInteger:
			ttlvStream.writeKMIPLongInteger((Long) value);
			break;
		case Enumeration:
			ttlvStream.writeKMIPEnumeration((Long) value);
			break;
		case Boolean:
			ttlvStream.writeKMIPBoolean((Boolean) value);
			break;
		case TextString:
			ttlvStream.writeKMIPTextString((String) value);
			break;
		case ByteString:
			ttlvStream.writeKMIPByteString((byte[]) value);
			break;
		case DateTime:
			ttlvStream.writeKMIPDateTime((Calendar) value);
			break;
		// Only Interval reaches default: Sequence returned above, and every other type a setter
		// can record has its own case.
		default:
			ttlvStream.writeKMIPInterval((Long) value);
		}
		return ttlvByteStream.toByteArray();
	}
}
