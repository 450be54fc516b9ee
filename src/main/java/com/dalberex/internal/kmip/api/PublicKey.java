/*
 * Public Key managed object: sets its tag and inherits Key Block handling.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVTag;

/**
 * Public Key object: a Key Block.
 */
public class PublicKey extends ManagedObject {

	public PublicKey() {
		setTag(TTLVTag.TagValues.PublicKey);
	}
}
