package com.dalberex.security.nae;

/**
 * A marker interface to be implemented by enums/custom classes which are to be used to specify the extension type of 
 * the extension to be loaded. An extension type is a set of logically related extensions.
 */
public interface NAEExtensionType {

}
