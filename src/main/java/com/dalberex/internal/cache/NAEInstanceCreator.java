/*
 * Gson instance creator that hands Gson an empty NAEKey of the kind chosen by setInstanceType,
 * which Gson then fills from JSON. setInstanceType must be called before deserializing to get
 * public or private keys.
 */
package com.dalberex.internal.cache;

import com.google.gson.InstanceCreator;
import com.dalberex.security.nae.NAEKey;

import java.lang.reflect.Type;

/**
 * Instance creator to correctly create NAEKey
 * 
 *
 *
 *
 */

public class NAEInstanceCreator implements InstanceCreator<NAEKey> {

	String instanceType = null;

	public NAEInstanceCreator() {
	}

	public void setInstanceType ( String instanceType ) {
		this.instanceType = instanceType;
	}

	@Override
	public NAEKey createInstance(Type type) {
		NAEKey key = null;
		// A null type or "NAESecretKey" gives a secret key, and "NAEPublicKey" gives a public key.
		// Any other string gives a private key.
		if (instanceType != null && !instanceType.equals( "NAESecretKey" ))	{
			if (instanceType.equals( "NAEPublicKey" )) {
				key = NAEKey.getPublicKey( "dummy" );
			}
			else {  //NAEPrivateKey
				key = NAEKey.getPrivateKey( "dummy" );
			}
		}
		else {
			key = NAEKey.getSecretKey( "dummy", null);
		}
		return key;
	}
}
