/*
 * Builds a KMIP sequence of an ApplicationNamespace followed by an ApplicationData. encode first
 * encodes both members into a separate buffer, so their total byte count is known before anything
 * goes on the main stream. It then writes the outer tag, the Sequence type, that count and the
 * member bytes. Both members must be set before encode, because encodeMembers calls encode on each
 * without a null check.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVOutputStream;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ApplicationSpecificInformation extends TTLVStructure implements TTLVEncoder {
	ApplicationNamespace applicationNamespace = null;
	ApplicationData applicationData = null;

	// Constructors
	public ApplicationSpecificInformation() {
		this.setTag(TTLVTag.TagValues.ApplicationSpecificInformation);
	}

	public ApplicationSpecificInformation(ApplicationNamespace appNameSpaceValue,
			ApplicationData appDataValue) {
		this();
		applicationNamespace = appNameSpaceValue;
		applicationData = appDataValue;
	}

	// Getter and Setters for Name and Data
	public ApplicationNamespace getApplicationNamespace() {
		return applicationNamespace;
	}

	public void setApplicationNamespace(
			ApplicationNamespace applicationNamespace) {
		this.applicationNamespace = applicationNamespace;
	}

	public ApplicationData getApplicationData() {
		return applicationData;
	}

	public void setApplicationData(
			ApplicationData applicationData) {
		this.applicationData = applicationData;
	}

	// Encoder
	@Override
	public byte[] encode() throws IOException {
		// Encode the members of the sequence
		ByteArrayOutputStream memberBytes = encodeMembers();

		// Write tag
		ttlvStream.writeKMIPTag(getTag().getValue());

		// Write type
		ttlvStream.writeKMIPType(TTLVType.TTLVtypes.Sequence);

		// Write the length and the sequence of members
		ttlvStream.writeKMIPLength(memberBytes.toByteArray().length);
		// The length written just above counts only these member bytes, not this item's own tag,
		// type and length.
		ttlvStream.write(memberBytes.toByteArray());

		return ttlvByteStream.toByteArray();
	}

	/**
	 * The order is fixed, namespace bytes first and data bytes second, each exactly as that
	 * member's own encode produced it.
	 */
	private ByteArrayOutputStream encodeMembers() throws IOException {
		// Encode the sequence members
		ByteArrayOutputStream memberBytes = new ByteArrayOutputStream();
		TTLVOutputStream ttlv = new TTLVOutputStream(memberBytes);

		// Add AppSpecificInfo
		ttlv.write(applicationNamespace.encode());
		ttlv.write(applicationData.encode());

		return memberBytes;
	}
}
