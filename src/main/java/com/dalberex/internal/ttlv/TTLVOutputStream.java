/*
 * Writes KMIP TTLV items to the wrapped stream. Four-byte leaves are followed by four zero bytes,
 * so every item ends on an 8-byte boundary; byte and text strings get the same padding through
 * writeKMIPBytes. writeKMIPStructure calls each member's encode, so encoders nest: each element
 * builds its own bytes, and the parent buffers them to learn the length before writing its header.
 */
package com.dalberex.internal.ttlv;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/**
 * Big-endian TTLV writer. Each writeKMIP&lt;Type&gt; writes the type byte, the 4-byte length, the
 * value and zero padding to a multiple of 8 bytes; the caller writes the 3-byte tag first.
 */
public class TTLVOutputStream extends DataOutputStream {

	public TTLVOutputStream(OutputStream out) {
		super(out);
	}

	public void writeKMIPTag(int tag) throws IOException {
		// write(int) keeps only the low 8 bits, so these calls emit bits 23-16, 15-8 and 7-0, and
		// higher bits of tag are dropped.
		write(tag >> 16);
		write(tag >> 8);
		write(tag);
	}

	public void writeKMIPType(TTLVType.TTLVtypes type) throws IOException {
		write(type.getType());
	}

	public void writeKMIPLength(int length) throws IOException {
		writeInt(length);
	}

	public void writeKMIPInteger(int value) throws IOException {
		writeKMIPType(TTLVType.TTLVtypes.Integer);
		writeKMIPLength(4);
		writeInt(value);
		// Four zero bytes pad the 4-byte value to 8.
		writeInt(0);
	}

	public void writeKMIPLongInteger(long value) throws IOException {
		writeKMIPType(TTLVType.TTLVtypes.LongInteger);
		writeKMIPLength(8);
		writeLong(value);
	}

	/**
	 * Takes a long so that extension values such as 0x80000000 fit; the low 32 bits are written.
	 */
	public void writeKMIPEnumeration(long value) throws IOException {
		writeKMIPType(TTLVType.TTLVtypes.Enumeration);
		writeKMIPLength(4);
		// Example: 0x80000000L casts to int -2147483648 and is written as 80 00 00 00.
		writeInt((int) value);
		writeInt(0);
	}

	public void writeKMIPBoolean(boolean value) throws IOException {
		writeKMIPType(TTLVType.TTLVtypes.Boolean);
		writeKMIPLength(8);
		writeLong(value ? 1 : 0);
	}

	/**
	 * UTF-8; a null string is refused, since KMIP has no null text.
	 */
	public void writeKMIPTextString(String value) throws IOException {
		if (value == null) {
			throw new IOException("Text String value cannot be null");
		}
		writeKMIPBytes(TTLVType.TTLVtypes.TextString, value.getBytes(StandardCharsets.UTF_8));
	}

	public void writeKMIPByteString(byte[] value) throws IOException {
		if (value == null) {
			throw new IOException("Byte String value cannot be null");
		}
		writeKMIPBytes(TTLVType.TTLVtypes.ByteString, value);
	}

	/**
	 * Seconds since the POSIX epoch, as a signed 64-bit value.
	 */
	public void writeKMIPDateTime(Calendar value) throws IOException {
		writeKMIPType(TTLVType.TTLVtypes.DateTime);
		writeKMIPLength(8);
		// Integer division truncates, so sub-second precision is lost.
		writeLong(value.getTimeInMillis() / 1000);
	}

	/**
	 * Seconds, as an unsigned 32-bit value.
	 */
	public void writeKMIPInterval(long value) throws IOException {
		writeKMIPType(TTLVType.TTLVtypes.Interval);
		writeKMIPLength(4);
		writeInt((int) value);
		writeInt(0);
	}

	/**
	 * Writes a whole structure: tag, type, the members' total length, then the members in the
	 * given order. Null members are left out.
	 */
	public void writeKMIPStructure(int tag, TTLVEncoder... members) throws IOException {
		// Members go to a side buffer first because the structure's length must be written before
		// them.
		ByteArrayOutputStream memberBytes = new ByteArrayOutputStream();
		for (TTLVEncoder member : members) {
			if (member != null) {
				memberBytes.write(member.encode());
			}
		}
		writeKMIPTag(tag);
		writeKMIPType(TTLVType.TTLVtypes.Sequence);
		writeKMIPLength(memberBytes.size());
		memberBytes.writeTo(this);
	}

	private void writeKMIPBytes(TTLVType.TTLVtypes type, byte[] value) throws IOException {
		writeKMIPType(type);
		writeKMIPLength(value.length);
		write(value);
		// Pads to a multiple of 8: 13 bytes get 3 zeros, and 16 or 0 bytes get none.
		write(new byte[(8 - value.length % 8) % 8]);
	}
}
