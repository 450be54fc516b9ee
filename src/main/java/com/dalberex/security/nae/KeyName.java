/*
 * Validates a key name once at construction and keeps its escaped, encoded bytes. It then writes
 * those bytes between whichever tag pair the caller asks for.
 */
package com.dalberex.security.nae;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a key name as a KeyName element, or as the NewKeyName element of a clone request. The
 * name must be non-null and encode to between 1 and 256 bytes.
 */
class KeyName extends XMLElement {
	private static final byte[] openTag = DalberexProvider.toByteArray("<KeyName>");
	private static final byte[] closeTag = DalberexProvider.toByteArray("</KeyName>\n");
	private static final byte[] newOpenTag = DalberexProvider.toByteArray("<NewKeyName>");
	private static final byte[] newCloseTag = DalberexProvider.toByteArray("</NewKeyName>\n");
	private String name;

	public KeyName(String name) {
		super();
		if (name == null)
			throw new IllegalArgumentException("Null key name");
		this.name = name;
		// The 256 limit is checked on these escaped bytes, so it applies after escaping and
		// encoding, not to the name's character count.
		setValue(DalberexProvider.toByteArray(XMLRequest.escapeXml(name)));
		if (name.isEmpty())
			throw new IllegalArgumentException("Empty key name");
		if (value.length > 256)
			throw new IllegalArgumentException("Key name length exceeds 256");
	}

	public void write(OutputStream out) throws IOException {
		write(out, false);
	}

	/**
	 * Writes the element; as NewKeyName, the new name of a clone, when newName is true.
	 */
	public void write(OutputStream out, boolean newName) throws IOException {
		// Only the tag pair changes; the escaped name is written the same way for both KeyName and
		// NewKeyName.
		out.write(newName ? newOpenTag : openTag);
		out.write(value);
		out.write(newName ? newCloseTag : closeTag);
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the raw name, not the escaped bytes kept in value.
	 */
	public String getValue() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
