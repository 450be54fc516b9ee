/*
 * Thin wrapper over java.util.Base64: encoding uses the basic encoder and decoding uses the MIME
 * decoder.
 */
package com.dalberex.security.nae;

/**
 * Base64 as the XML protocol carries it. Decoding skips line breaks.
 */
public class Base64 {

	private Base64() {
	}

	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	public static byte[] decode(String s) {
		return java.util.Base64.getMimeDecoder().decode(s);
	}

	public static byte[] decode(byte[] source, int off, int len) {
		// Copies the range first because the decoder takes a whole array; off and len must lie
		// within source, or arraycopy throws.
		byte[] part = new byte[len];
		System.arraycopy(source, off, part, 0, len);
		return java.util.Base64.getMimeDecoder().decode(part);
	}
}
