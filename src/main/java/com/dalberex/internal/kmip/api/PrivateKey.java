/*
 * Private Key managed object: sets its tag and inherits Key Block handling.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVTag;

/**
 * Private Key object: a Key Block.
 */
public class PrivateKey extends ManagedObject {

	public PrivateKey() {
		setTag(TTLVTag.TagValues.PrivateKey);
	}
}
