/*
 * Wraps a type name and compares by it, so types made separately with the same name are equal and
 * hash alike.
 */
package com.dalberex.security.nae;

/**
 * The type of one operation of a crypto request ("ENCRYPT", "DECRYPT", "MAC", "MACV", "SIGN",
 * "SIGNV"), written as its Type element. Types with the same name are equal.
 */
class OperationType {
	final String name;
	
	OperationType(String name) {
		this.name = name;
	}
	
	@Override
	public boolean equals(Object o) {
		return o instanceof OperationType && name.equals(((OperationType) o).name);
	}
	
	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
