/*
 * Copies the IV of another spec and can give it back as the bytes of its hex text.
 */
package com.dalberex.security.nae;

import javax.crypto.spec.IvParameterSpec;

/**
 * An IV for the key server. An empty IV means none: the server or the key gives its default IV.
 */
public class NAEIvParameterSpec extends IvParameterSpec {

	public NAEIvParameterSpec(IvParameterSpec spec) {
		super(spec.getIV());
	}

	/**
	 * The IV as hex text, as written to the server.
	 */
	public byte[] getHexIV() {
		// Two hex digits per IV byte, so a 16-byte IV gives 32 characters.
		return DalberexProvider.toByteArray(DalberexProvider.byteArray2Hex(getIV()));
	}
}
