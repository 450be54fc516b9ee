package com.dalberex.internal.kmip.api;

public class WrappingMethodTypes {

    /**
     * Declaration order must match the values 1 to 5, because WrappingMethod maps a wire value v
     * to values()[v - 1].
     */
    public enum WrappingMethodType {
	/*
	 * An enumeration that represents the wrapping method used to wrap the object.
	 * 
	 * 
         * Encrypt 0x00000001 
         * MAC/sign 0x00000002 
         * Encrypt then MAC/sign 0x00000003 
         * MAC/sign then encrypt 
         * 0x00000004 TR-31 0x00000005
	 * */
	Encrypt("Encrypt", 1),
	MACSign("MAC/sign", 2),
	EncryptThenMACSign("Encrypt then MAC/sign", 3),
	MACSignThenEncrypt("MAC/sign then encrypt", 4),
	TR31("TR-31", 5);;

	private WrappingMethodType(String printName, long value) {
	    this.printName = printName;
	    this.value = value;
	}

	public String getPrintName() {
	    return printName;
	}

	public long getValue() {
	    return value;
	}

	private String printName;
	private long value;
    };

}
