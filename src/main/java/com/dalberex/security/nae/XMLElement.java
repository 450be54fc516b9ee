/*
 * Base of request elements that hold an encoded value; two elements are equal when their exact
 * class and value bytes match.
 */
package com.dalberex.security.nae;

import java.util.Arrays;

/**
 * An XML element of a request and its encoded value. Two elements of the same
 * class with the same value are equal.
 */
abstract class XMLElement {

	protected byte[] value;

	XMLElement() {
	}

	void setValue(byte[] value) {
		this.value = value;
	}

	/**
	 * True if the other element is of the same class and has the same value.
	 */
	public boolean matches(XMLElement other) {
		// The class must match exactly, so two different subclasses with equal bytes do not match,
		// while two null values do.
		return other != null && other.getClass() == getClass() && Arrays.equals(value, other.value);
	}

	public boolean isSameAs(XMLElement other) {
		return matches(other);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof XMLElement && matches((XMLElement) o);
	}

	@Override
	public int hashCode() {
		// Hashes only the value, which agrees with equals because equal elements have equal
		// values.
		return Arrays.hashCode(value);
	}
}
