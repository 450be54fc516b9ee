/*
 * Lists the KMIP item types with their one-byte codes and the Java type a decoded value is handed
 * over as. lookup turns a code into its constant by scanning all ten.
 */
package com.dalberex.internal.ttlv;

import java.util.Calendar;

/**
 * The KMIP item types, with their one-byte codes and the Java class a decoded value is passed as.
 */
public class TTLVType {

	/**
	 * The decoder builds the AttributeValue setter from the constant name, e.g. TextString gives
	 * setTextStringVal(String).
	 */
	public enum TTLVtypes {
		/**
		 * Sequence has no native class, so getNativeClazz returns null for it.
		 */
		Sequence(0x01, null),
		Integer(0x02, int.class),
		LongInteger(0x03, long.class),
		/**
		 * BigInteger and ByteString share byte[], so the native class alone does not identify the
		 * type.
		 */
		BigInteger(0x04, byte[].class),
		Enumeration(0x05, int.class),
		Boolean(0x06, boolean.class),
		TextString(0x07, String.class),
		ByteString(0x08, byte[].class),
		DateTime(0x09, Calendar.class),
		Interval(0x0A, long.class);

		private final int type;
		private final Class<?> nativeClazz;

		private TTLVtypes(int type, Class<?> nativeClazz) {
			this.type = type;
			this.nativeClazz = nativeClazz;
		}

		public int getType() {
			return type;
		}

		public Class<?> getNativeClazz() {
			return nativeClazz;
		}
	}

	/**
	 * Returns the type with this code, or null for a code KMIP does not define.
	 */
	public static TTLVtypes lookup(int code) {
		for (TTLVtypes t : TTLVtypes.values()) {
			if (t.getType() == code) {
				return t;
			}
		}
		return null;
	}
}
