/*
 * Implemented by every element that writeKMIPStructure nests as a member.
 */
package com.dalberex.internal.ttlv;

import java.io.IOException;

/**
 * An element that writes itself as TTLV bytes: tag, type, length and value.
 */
public interface TTLVEncoder {

	byte[] encode() throws IOException;
}
