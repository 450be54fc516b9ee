/*
 * Holds what the server answered for one batch item. Scalar fields start null, while the UID list
 * and attributes start empty; the setters and addUID fill them as the response is read.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.kmip.api.OperationTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of one item of a KMIP batch: status, operation, the unique identifiers, attributes
 * and key material the server returned for it.
 */
public class KMIPBatchItemResult {
	private final KMIPAttributes attributes = new KMIPAttributes();
	private final List<String> uids = new ArrayList<String>();
	private KMIPResultStatuses.Statuses status;
	private String statusMessage;
	private OperationTypes.OperationType operation;
	private byte[] keymaterial;

	public KMIPBatchItemResult() {
	}

	public KMIPAttributes getAttributes() {
		return attributes;
	}

	public KMIPResultStatuses.Statuses getStatus() {
		return status;
	}

	public void setStatus(KMIPResultStatuses.Statuses status) {
		this.status = status;
	}

	/**
	 * @return the server's result message; null for a successful item
	 */
	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public OperationTypes.OperationType getOperation() {
		return operation;
	}

	public void setOperation(OperationTypes.OperationType operation) {
		this.operation = operation;
	}

	/**
	 * Returns the live list, so a caller's changes show in this result.
	 */
	public List<String> getUIDs() {
		return uids;
	}

	public void addUID(String uid) {
		uids.add(uid);
	}

	public void setKeymaterial(byte[] keymaterial) {
		this.keymaterial = keymaterial;
	}

	/**
	 * Returns the array itself, not a copy; it stays null until setKeymaterial is called.
	 */
	public byte[] getKeymaterial() {
		return keymaterial;
	}
}
