/*
 * Writes each permission's group, escaped, into its own Permission element inside a single
 * Permissions element, in array order.
 */
package com.dalberex.security.nae;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the permissions of a key request as a Permissions element, one Permission per group.
 */
class KeyPermissions {
	private static final byte[] openTag = DalberexProvider.toByteArray("<Permissions>\n");
	private static final byte[] closeTag = DalberexProvider.toByteArray("</Permissions>\n");
	private static final byte[] groupOpenTag = DalberexProvider.toByteArray("<Permission><Group>");
	private static final byte[] groupCloseTag = DalberexProvider.toByteArray("</Group></Permission>\n");
	/**
	 * The array is kept as given, so later changes to it show in the next write.
	 */
	private final NAEPermission[] permissions;

	KeyPermissions(NAEPermission[] permissions) {
		this.permissions = permissions;
	}

	void write(OutputStream out) throws IOException {
		out.write(openTag);
		// An empty array still writes the Permissions element with no entries. Only the group of
		// each permission is written.
		for (NAEPermission permission : permissions) {
			out.write(groupOpenTag);
			out.write(DalberexProvider.toByteArray(XMLRequest.escapeXml(permission.group)));
			out.write(groupCloseTag);
		}
		out.write(closeTag);
	}
}
