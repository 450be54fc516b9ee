/*
 * Pairs the name of a deleted attribute with the status the server gave for that deletion; both
 * are fixed at construction.
 */
package com.dalberex.security.nae;

/**
 * The result of deleting one KMIP attribute from a managed object.
 */
public class KMIPDeleteResult {
	private final String attributeName;
	private final KMIPResultStatuses.Statuses status;

	public KMIPDeleteResult(String attributeName, KMIPResultStatuses.Statuses status) {
		this.attributeName = attributeName;
		this.status = status;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public KMIPResultStatuses.Statuses getStatus() {
		return status;
	}
}
