/*
 * Names one group that receives a permission on a key being created or imported.
 */
package com.dalberex.security.nae;

/**
 * A permission given to a group on a key that is created or imported.
 */
public class NAEPermission {

	String group;

	/**
	 * @param group the name of the group the permission is given to
	 */
	public NAEPermission(String group) {
		this.group = group;
	}
}
