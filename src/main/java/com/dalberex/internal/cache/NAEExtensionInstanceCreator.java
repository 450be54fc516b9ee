/*
 * Gson instance creator for NAEExtension: whenever Gson deserializes that type, it receives a new
 * NAEPolicy to fill, so every extension is read back as that concrete class.
 */
package com.dalberex.internal.cache;

import com.google.gson.InstanceCreator;
import com.dalberex.security.nae.NAEExtension;
import com.dalberex.security.nae.NAEPolicy;

import java.lang.reflect.Type;

/**
 * Instance creator to correctly create NAEExtension
 * 
 *
 *
 *
 */

public class NAEExtensionInstanceCreator implements InstanceCreator<NAEExtension> {

	public NAEExtensionInstanceCreator () {
	}

	@Override
	public NAEExtension createInstance (Type type) {
		return new NAEPolicy();
	}
}
