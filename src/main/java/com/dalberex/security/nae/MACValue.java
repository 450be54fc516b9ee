/*
 * Holds its own copy of the expected MAC bytes, so later changes to the caller's array do not
 * reach it.
 */
package com.dalberex.security.nae;

import java.security.spec.AlgorithmParameterSpec;

/**
 * The expected MAC given to a Verify MAC.
 */
public class MACValue implements AlgorithmParameterSpec {

	byte[] data;

	public MACValue(byte[] expectedMac) {
		this.data = expectedMac.clone();
	}
}
