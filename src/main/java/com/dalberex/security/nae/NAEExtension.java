package com.dalberex.security.nae;

/**
 * A marker interface to be implemented by classes which are or provide a NAE Extension.
 * */
public interface NAEExtension {

}
