/*
 * Tags a ManagedObject as a Symmetric Key; its contents and encoding come from ManagedObject.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVTag;

/**
 * Symmetric Key object: a Key Block.
 */
public class SymmetricKey extends ManagedObject {

	public SymmetricKey() {
		setTag(TTLVTag.TagValues.SymmetricKey);
	}
}
