/*
 * Reads KMIP TTLV items from any stream. The last item's tag, type, length and value stay in
 * fields, so a caller can read the header first and then choose a readKMIP method by tag and type.
 * Values are interpreted only from bytes readNextField has already pulled in. A read of the wrong
 * type on a short value therefore fails with IOException instead of consuming stream bytes.
 */
package com.dalberex.internal.ttlv;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Big-endian TTLV reader. readNextField reads one item header; for a leaf it also reads the value
 * and its padding, which the readKMIP&lt;Type&gt; methods then interpret. For a structure only the
 * header is read and the caller reads getLength() bytes of members. Nothing is read ahead.
 */
public class TTLVInputStream extends DataInputStream {
	private int tag = 0;
	private int type = 0;
	private int length = 0;
	private byte[] value = null;

	public TTLVInputStream(InputStream in) {
		super(in);
	}

	public int readTag() throws IOException {
		// Three unsigned bytes, high byte first; for example, bytes 42 00 01 give 0x420001.
		tag = (readUnsignedByte() << 16) | (readUnsignedByte() << 8) | readUnsignedByte();
		return tag;
	}

	public int readType() throws IOException {
		type = readUnsignedByte();
		return type;
	}

	public int readLength() throws IOException {
		// A signed 32-bit read. readNextField rejects negative lengths for leaves.
		length = readInt();
		return length;
	}

	public void readNextField() throws IOException {
		readTag();
		readType();
		readLength();
		// Cleared first, so a structure header never leaves the previous leaf's value readable.
		value = null;
		if (type != TTLVType.TTLVtypes.Sequence.getType()) {
			if (length < 0) {
				throw new IOException("Invalid TTLV length " + length);
			}
			value = new byte[length];
			readFully(value);
			// Skips padding to the next 8-byte boundary: length 5 skips 3 bytes, and length 8 or 0
			// skips none.
			readFully(new byte[(8 - length % 8) % 8]);
		}
	}

	public int getTag() {
		return tag;
	}

	public int getType() {
		return type;
	}

	public int getLength() {
		return length;
	}

	public int readKMIPInteger() throws IOException {
		return buffer(4).getInt();
	}

	public long readKMIPLong() throws IOException {
		return buffer(8).getLong();
	}

	public long readKMIPEnumeration() throws IOException {
		// Masked to unsigned: bytes 80 00 00 00 give 2147483648, not a negative number.
		return buffer(4).getInt() & 0xFFFFFFFFL;
	}

	public boolean readKMIPBoolean() throws IOException {
		// Any non-zero 8-byte value reads as true.
		return buffer(8).getLong() != 0;
	}

	public String readKMIPTextString() throws IOException {
		// buffer(0) accepts any length, so an empty value gives an empty string.
		return new String(buffer(0).array(), StandardCharsets.UTF_8);
	}

	public byte[] readKMIPByteString() throws IOException {
		// A copy, so later reads never change the array handed out.
		return buffer(0).array().clone();
	}

	public Calendar readKMIPDateTime() throws IOException {
		Calendar c = Calendar.getInstance();
		// Seconds are scaled to milliseconds in a calendar for the default time zone.
		c.setTimeInMillis(buffer(8).getLong() * 1000);
		return c;
	}

	public long readKMIPInterval() throws IOException {
		return buffer(4).getInt() & 0xFFFFFFFFL;
	}

	/**
	 * The value of the current leaf, checked to hold at least the given number of bytes.
	 */
	private ByteBuffer buffer(int size) throws IOException {
		// value is null after a structure header, so reading a leaf there fails too.
		if (value == null || value.length < size) {
			throw new IOException("No " + size + "-byte value for tag " + Integer.toHexString(tag));
		}
		return ByteBuffer.wrap(value);
	}

	/**
	 * One line for the current item: tag name (or hex), type, length and, for a leaf, its value.
	 * Byte strings show only their length, as they may hold key material.
	 */
	@Override
	public String toString() {
		String name = Integer.toHexString(tag);
		// Every tag name is compared; if several share a value, the last one wins.
		for (TTLVTag.TagValues t : TTLVTag.TagValues.values()) {
			if (t.getValue() == tag) {
				name = t.name() + " (" + name + ")";
			}
		}
		TTLVType.TTLVtypes t = TTLVType.lookup(type);
		String line = name + " " + (t == null ? Integer.toHexString(type) : t.name()) + " " + length;
		if (value == null || t == null) {
			return line;
		}
		ByteBuffer b = ByteBuffer.wrap(value);
		try {
			switch (t) {
			case Integer:
				return line + ": " + b.getInt();
			case Enumeration:
			case Interval:
				return line + ": " + (b.getInt() & 0xFFFFFFFFL);
			case LongInteger:
				return line + ": " + b.getLong();
			case Boolean:
				return line + ": " + (b.getLong() != 0);
			case DateTime:
				// Formatted in the default time zone.
				return line + ": " + new SimpleDateFormat("MM.dd.yyyy HH:mm:ss").format(b.getLong() * 1000);
			case TextString:
				return line + ": " + new String(value, StandardCharsets.UTF_8);
			default:
				return line;
			}
		} catch (BufferUnderflowException e) {
			// a value shorter than its type needs is shown without it
			return line;
		}
	}
}
