/*
 * Java front end to the native "fips" library, loaded when the class initializes. Each instance
 * holds one cipher context. encrypt_init or decrypt_init must run first, then any number of
 * crypto_update calls, then crypto_final. The context travels to native code in a one-element int
 * or long array, chosen by the sun.arch.data.model property so the 32- or 64-bit entry points
 * match the JVM. initFips and finalFips wrap library-wide setup and teardown.
 */
package com.dalberex.internal.fips;

public class FipsUtility {
	/**
	 * Returns a new instance on every call, each with its own context.
	 */
	public static FipsUtility getInstance() {
		return new FipsUtility();
	}

	/**
	 * 0 means encrypt and 2 means HMAC; only encrypt_init sets this field. decrypt_init passes 1
	 * directly without storing it. crypto_update reads the field to skip empty HMAC input.
	 */
	private int mode = 0;
	private int [] context32 = new int[1];
	private long [] context64 = new long[1];


	static {
		// If the library cannot be found, class initialization fails with UnsatisfiedLinkError.
		System.loadLibrary("fips");
	}

	private FipsUtility() {

	}

	public native int nativeInitialize () throws FipsException;

	public static native int nativeFinalize () throws FipsException;

	public native int nativeCryptInit32 (int [] context, byte [] key, int mode, String algo, byte [] iv) throws FipsException;

	public native int nativeCryptInit64 (long [] context, byte [] key, int mode, String algo, byte [] iv) throws FipsException;

	public native int nativeCryptUpdate32 (int [] context, byte [] inbuf, int offset, int len, byte [] outbuf, int outoffset) throws FipsException;

	public native int nativeCryptUpdate64 (long [] context, byte [] inbuf, int offset, int len, byte [] outbuf, int outoffset) throws FipsException;

	public native int nativeCryptFinal32 (int [] context, byte [] outbuf, int offset) throws FipsException;

	public native int nativeCryptFinal64 (long [] context, byte [] outbuf, int offset) throws FipsException;


	public int initFips() throws FipsException {
		return nativeInitialize();
	}


	public static int finalFips() throws FipsException {
		return nativeFinalize();
	}


	public int encrypt_init (byte [] key, String algo, byte [] iv) throws FipsException {
		// The check ignores case: "HmacSHA256" selects mode 2, and any other name selects
		// encryption.
		if (algo.toUpperCase().startsWith("HMAC")) {
			mode = 2;
		} else {
			mode = 0; // encryption
		}

		int ret = 0;
		if (System.getProperty("sun.arch.data.model").equals("32")) {
			// Clearing the slot before each init means a reused instance starts from an empty
			// context.
			context32[0] = 0;
			ret = nativeCryptInit32 (context32, key, mode, algo, iv);
		} else {
			context64[0] =0;
			ret = nativeCryptInit64 (context64, key, mode, algo, iv);
		}
		return ret;
	}


	public int crypto_update (byte [] indata, int offset, int len, byte [] outdata, int outoffset) throws FipsException {
		int ret = 0;
		// handle the case where no data is passed to doFinal for HMAC alone
		// JCE supports it though it is meaningless. e.g. doFinal(null)
		if (mode == 2 && ((indata == null) || (indata.length == 0))) {
			return 0;
		}

		if (System.getProperty("sun.arch.data.model").equals("32")) {

			ret = nativeCryptUpdate32 (context32, indata, offset, len, outdata, outoffset);
		} else {
			ret = nativeCryptUpdate64 (context64, indata, offset, len, outdata, outoffset);
		}
		return ret;
	}


	public int crypto_final(byte [] indata, int offset, int len, byte [] outdata, int outoffset) throws FipsException {
		int finalLength = 0;
		// Final output goes right after the update output. For example, if update writes 16 bytes
		// at offset 0, final writes from offset 16 and the method returns 16 plus the final count.
		// outdata must have room for both.
		int updateLength = this.crypto_update(indata, offset, len,  outdata, outoffset);
		if (System.getProperty("sun.arch.data.model").equals("32")) {

			finalLength = nativeCryptFinal32 (context32, outdata, outoffset+updateLength);
		} else {
			finalLength = nativeCryptFinal64 (context64, outdata, outoffset+updateLength);
		}


		return updateLength + finalLength;
	}

	public int decrypt_init (byte [] key, String algo, byte [] iv) throws FipsException {
		int ret = 0;
		if (System.getProperty("sun.arch.data.model").equals("32")) {
			context32[0] = 0;
			// The literal 1 selects decryption in the native init.
			ret = nativeCryptInit32 (context32, key, 1, algo, iv);
		} else {
			context64[0] =0;
			ret = nativeCryptInit64 (context64, key, 1, algo, iv);
		}

		return ret;
	}
}
