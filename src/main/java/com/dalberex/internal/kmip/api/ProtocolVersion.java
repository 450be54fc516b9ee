/*
 * Holds a protocol version as two ints, filled by the constructor or, when decoding, by Extension
 * members that add recognises by tag. encode writes the Major and Minor integers into a separate
 * buffer first, so the structure's length is known before its header is written.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVOutputStream;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Protocol Version structure of a message header. Its Major and Minor integers decode as
 * Extensions, which add reads back.
 */
public class ProtocolVersion extends TTLVStructure implements TTLVEncoder {
	int major;
	int minor;

	public ProtocolVersion() {
		setTag(TTLVTag.TagValues.ProtocolVersion);
	}

	public ProtocolVersion(int major, int minor) {
		this();
		this.major = major;
		this.minor = minor;
	}

	public void add(TTLVEncoder member) {
		if (member instanceof Extension) {
			Extension e = (Extension) member;
			// The Extension's text value is parsed as a decimal int, so a non-numeric value throws
			// NumberFormatException; extensions with any other tag, and members that are not
			// Extensions, are ignored.
			if (e.getExtensionTag() == TTLVTag.TagValues.ProtocolVersionMajor.getValue()) {
				major = Integer.parseInt(e.getValue());
			} else if (e.getExtensionTag() == TTLVTag.TagValues.ProtocolVersionMinor.getValue()) {
				minor = Integer.parseInt(e.getValue());
			}
		}
	}

	@Override
	public String toString() {
		return major + "." + minor;
	}

	@Override
	public byte[] encode() throws IOException {
		// the header is encoded again for each message that carries it
		ttlvByteStream.reset();
		// Members are staged here because the length field precedes them in the output.
		ByteArrayOutputStream members = new ByteArrayOutputStream();
		TTLVOutputStream ttlv = new TTLVOutputStream(members);
		ttlv.writeKMIPTag(TTLVTag.TagValues.ProtocolVersionMajor.getValue());
		ttlv.writeKMIPInteger(major);
		ttlv.writeKMIPTag(TTLVTag.TagValues.ProtocolVersionMinor.getValue());
		ttlv.writeKMIPInteger(minor);
		// Header order is tag, Sequence type, then the staged byte count, then the staged bytes.
		ttlvStream.writeKMIPTag(getTag().getValue());
		ttlvStream.writeKMIPType(TTLVType.TTLVtypes.Sequence);
		ttlvStream.writeKMIPLength(members.size());
		ttlvStream.write(members.toByteArray());
		return ttlvByteStream.toByteArray();
	}
}
