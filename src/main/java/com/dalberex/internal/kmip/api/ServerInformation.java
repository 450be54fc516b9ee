/*
 * Gathers the members of a Server Information structure into an ordered map from tag number to
 * text, and writes them back out. Members are added as they are decoded. On encode, each entry is
 * rebuilt as an Extension from its tag and text and nested into one structure, in the map's order.
 */
package com.dalberex.internal.kmip.api;

import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVStructure;
import com.dalberex.internal.ttlv.TTLVTag;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Server Information structure of a Query response. Its contents are vendor-defined, so each
 * member is kept as tag to text, in the order received.
 */
public class ServerInformation extends TTLVStructure implements TTLVEncoder {
	/**
	 * Insertion order is kept. A repeated tag replaces the earlier text but keeps the first
	 * position.
	 */
	LinkedHashMap<Integer, String> serverInformation = new LinkedHashMap<Integer, String>();

	public ServerInformation() {
		setTag(TTLVTag.TagValues.ServerInformation);
	}

	/**
	 * Returns the live map, so changes to it show up in later encodes.
	 */
	public Map<Integer, String> getServerInformation() {
		return serverInformation;
	}

	public void add(TTLVEncoder member) {
		if (member instanceof Extension) {
			// Extensions are keyed by their own extension tag rather than by the element tag.
			serverInformation.put(((Extension) member).getExtensionTag(), ((Extension) member).getValue());
		} else {
			// Any other member must be a TTLVStructure or this cast fails. It is stored as its
			// toString text.
			serverInformation.put(((TTLVStructure) member).getTag().getValue(), member.toString());
		}
	}

	@Override
	public String toString() {
		return serverInformation.toString();
	}

	@Override
	public byte[] encode() throws IOException {
		TTLVEncoder[] members = new TTLVEncoder[serverInformation.size()];
		int i = 0;
		for (Map.Entry<Integer, String> e : serverInformation.entrySet()) {
			// Every entry is encoded as an Extension, including entries that arrived as other
			// element types.
			members[i++] = new Extension(e.getKey(), e.getValue());
		}
		ttlvStream.writeKMIPStructure(getTag().getValue(), members);
		return ttlvByteStream.toByteArray();
	}
}
