/*
 * Turns byte arrays into hex text for TTLV logging, using a null-tolerant wrapper around the
 * Commons Codec encoder.
 */
package com.dalberex.internal.ttlv;

import org.apache.commons.codec.binary.Hex;

/**
 * Static helpers for TTLV logging.
 */
public class TTLVUtil {

	private TTLVUtil() {
	}

	/**
	 * Lower-case hex of the bytes, or "null" for a null array.
	 */
	public static String toHexString(byte[] bytes) {
		if (bytes == null) {
			return "null";
		}
		return Hex.encodeHexString(bytes);
	}
}
