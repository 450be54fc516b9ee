/*
 * Names an operation by passing the string straight to OperationType, with no state of its own.
 */
package com.dalberex.security.nae;

/**
 * The operation of a cipher or MAC instance ("ENCRYPT", "DECRYPT", "WRAP", "MAC", "MACV"). Callers
 * keep one shared instance per operation and compare by identity.
 */
class CryptoOperation extends OperationType {
	CryptoOperation(String name) {
		super(name);
	}
}
