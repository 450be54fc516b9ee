/*
 * One usage limit of a key, filed by the enforcer under a policy type built from the operation
 * name.
 */
package com.dalberex.security.nae;

/**
 * A usage policy of a key, from the KeyInfo reply: at most <code>limit</code> uses of one
 * operation (ENCRYPT, DECRYPT or EXPORT). Enforced on the client by NAEPolicyEnforcer when
 * crypto runs locally.
 */
public class NAEPolicy implements NAEExtension {

	private String operation;
	private int limit;

	public NAEPolicy() {
	}

	public NAEPolicy(String operation, int limit) {
		this.operation = operation;
		this.limit = limit;
	}

	/**
	 * @return the policy type the enforcer counts under: "PolicyEncrypt", "PolicyDecrypt" or
	 *         "PolicyExport"
	 */
	String getPolicyType() {
		// Only the first letter is upper case, so "encrypt" and "ENCRYPT" both give
		// "PolicyEncrypt"; the no-argument constructor leaves operation null, and then this call
		// throws.
		return "Policy" + operation.substring(0, 1).toUpperCase() + operation.substring(1).toLowerCase();
	}

	int getLimit() {
		return limit;
	}
}
