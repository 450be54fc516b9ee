/*
 * Keeps an ordered list of Attribute objects, filled through the add methods or read from a server
 * reply. Each typed getter scans that list for the first standard attribute of a given name that
 * has a value, then converts that value.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.kmip.api.Attribute;
import com.dalberex.internal.kmip.api.AttributeName;
import com.dalberex.internal.kmip.api.AttributeValue;
import com.dalberex.internal.kmip.api.CryptographicAlgorithms;
import com.dalberex.internal.kmip.api.NameAttribute;
import com.dalberex.internal.kmip.api.NameType;
import com.dalberex.internal.kmip.api.NameValue;
import com.dalberex.internal.ttlv.TTLVEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A set of KMIP attributes: attributes with values (to create, register, locate, add, modify or
 * delete with) or attribute names only (to ask for with a get attributes request), and the
 * attributes a server returned.
 */
public class KMIPAttributes {
	/**
	 * Public and returned directly by getAttributeList, so callers share the same list and can
	 * change it.
	 */
	public ArrayList<Attribute> attributes = new ArrayList<Attribute>();

	public KMIPAttributes() {
	}

	public void add(Attribute attribute) {
		attributes.add(attribute);
	}

	/**
	 * Adds a standard attribute by name only, without a value.
	 */
	public void add(KMIPAttributeNames.KMIPAttribute attribute) {
		// Typed getters skip name-only entries, since find passes over attributes without a value.
		attributes.add(new Attribute(attribute));
	}

	/**
	 * Adds an attribute by name only, without a value; names that are not standard are custom
	 * attributes.
	 */
	public void add(String attributeName) {
		Attribute attribute = new Attribute();
		attribute.setAttributeName(new AttributeName(attributeName));
		attributes.add(attribute);
	}

	public ArrayList<Attribute> getAttributeList() {
		return attributes;
	}

	/**
	 * @return the names of the attributes: a KMIPAttribute for a standard attribute, the name
	 *         String for a custom one
	 */
	public ArrayList<Object> getAttributes() {
		ArrayList<Object> names = new ArrayList<Object>();
		for (Attribute attribute : attributes) {
			AttributeName name = attribute.getAttributeName();
			// A custom name takes precedence; otherwise the standard constant is added, so the
			// list mixes String and KMIPAttribute elements.
			names.add(name.getCustomName() != null ? name.getCustomName() : name.getAttributeName());
		}
		return names;
	}

	/**
	 * @return the names of all attributes as KMIP spells them
	 */
	public List<String> getAllAttributeNames() {
		List<String> names = new ArrayList<String>();
		for (Attribute attribute : attributes) {
			// Relies on AttributeName.toString for the KMIP spelling.
			names.add(attribute.getAttributeName().toString());
		}
		return names;
	}

	/**
	 * @return the Cryptographic Length, 0 if absent
	 */
	public int getCryptographicLength() {
		AttributeValue value = find(KMIPAttributeNames.KMIPAttribute.CryptographicLength);
		// A present value is read with getIntegerVal, matching the Integer type that
		// KMIPAttributeNames gives Cryptographic Length.
		return value == null ? 0 : value.getIntegerVal();
	}

	/**
	 * @return the Cryptographic Algorithm, null if absent
	 */
	public CryptographicAlgorithms.Algorithm getCryptographicAlgorithm() {
		AttributeValue value = find(KMIPAttributeNames.KMIPAttribute.CryptographicAlgorithm);
		// The enumeration value n maps to the constant at position n-1, so 3 gives values()[2]. A
		// value of 0, or one past the end, throws ArrayIndexOutOfBoundsException.
		return value == null ? null : CryptographicAlgorithms.Algorithm.values()[(int) value.getEnumerationVal() - 1];
	}

	/**
	 * @return the Unique Identifier, null if absent
	 */
	public String getUniqueIdentifier() {
		AttributeValue value = find(KMIPAttributeNames.KMIPAttribute.UniqueIdentifier);
		return value == null ? null : value.getTextStringVal();
	}

	/**
	 * @return the first Name, null if absent
	 */
	public NameAttribute getNameAttribute() {
		AttributeValue value = find(KMIPAttributeNames.KMIPAttribute.Name);
		if (value == null) {
			return null;
		}
		NameAttribute name = new NameAttribute();
		// Members other than NameValue and NameType are skipped; if one kind occurs more than
		// once, the last one wins.
		for (TTLVEncoder member : value.getAttributes()) {
			if (member instanceof NameValue) {
				name.setNameValue((NameValue) member);
			} else if (member instanceof NameType) {
				name.setNameType((NameType) member);
			}
		}
		return name;
	}

	public static HashMap<String, KMIPAttributeNames.KMIPAttribute> getAttributeNameMap() {
		// Returns a copy, so changes to it do not reach the shared map in KMIPAttributeNames.
		return new HashMap<String, KMIPAttributeNames.KMIPAttribute>(KMIPAttributeNames.attributeNameMap);
	}

	/**
	 * @return the value of the first attribute of that name that has a value, null if none
	 */
	private AttributeValue find(KMIPAttributeNames.KMIPAttribute name) {
		for (Attribute attribute : attributes) {
			// Entries added by name only have no value and are passed over, so a later entry of
			// the same name that has a value can still be found.
			if (attribute.getAttributeName().getAttributeName() == name && attribute.getAttributeValue() != null) {
				return attribute.getAttributeValue();
			}
		}
		return null;
	}
}
