/*
 * Builds a Certificate managed object from a type element and a value element, and encodes both as
 * one structure under the Certificate tag.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.security.nae.KMIPCertificateTypes;

import java.io.IOException;

/**
 * Certificate object: Certificate Type, then Certificate Value. It has no Key Block.
 */
public class Certificate extends ManagedObject {
	CertificateType certificateType = null;
	CertificateValue certificateValue = null;

	public Certificate() {
		setTag(TTLVTag.TagValues.Certificate);
	}

	public Certificate(KMIPCertificateTypes type, CertificateValue value) {
		this();
		// Wraps the type constant in its own element so that encode can write it like any other
		// member.
		certificateType = new CertificateType(type);
		certificateValue = value;
	}

	public void setCertificateType(CertificateType type) {
		certificateType = type;
	}

	public CertificateValue getCertificateValue() {
		return certificateValue;
	}

	public void setCertificateValue(CertificateValue value) {
		certificateValue = value;
	}

	@Override
	public byte[] encode() throws IOException {
		// The member order, type then value, is fixed here and does not depend on the order the
		// setters ran in.
		ttlvStream.writeKMIPStructure(getTag().getValue(), certificateType, certificateValue);
		return ttlvByteStream.toByteArray();
	}
}
