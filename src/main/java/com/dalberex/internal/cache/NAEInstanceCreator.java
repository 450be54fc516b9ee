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
		NAEKey t = null;
		if (instanceType != null && !instanceType.equals( "NAESecretKey" ))	{
			if (instanceType.equals( "NAEPublicKey" )) {
				t = NAEKey.getPublicKey( "dummy" );
			}
			else {  //NAEPrivateKey
				t = NAEKey.getPrivateKey( "dummy" );
			}
		}
		else {
			t = NAEKey.getSecretKey( "dummy", null);
		}
		return t;
	}
}
