/*
 * A checked exception that carries only a message, so callers must catch or declare it.
 */
package com.dalberex.internal.kmip.api;

/**
 * A value that KMIP does not allow, such as a missing username or an unknown enumeration value.
 */
public class KMIPValueException extends Exception {
	public KMIPValueException(String message) {
		super(message);
	}
}
