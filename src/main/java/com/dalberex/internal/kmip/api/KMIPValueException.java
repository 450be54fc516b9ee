package com.dalberex.internal.kmip.api;

/**
 * A value that KMIP does not allow, such as a missing username or an unknown enumeration value.
 */
public class KMIPValueException extends Exception {
	private static final long serialVersionUID = 1L;

	public KMIPValueException(String message) {
		super(message);
	}
}
