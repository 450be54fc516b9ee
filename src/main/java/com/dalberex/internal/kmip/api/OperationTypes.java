/*
 * Lists the KMIP 1.x operations with a display name and their numeric code, which Operation
 * matches and writes.
 */
package com.dalberex.internal.kmip.api;

/**
 * The KMIP 1.x operations.
 */
public class OperationTypes {

	public enum OperationType {
		/**
		 * Codes run from 0x01 to 0x1E with no gap, one constant per code; Operation finds a
		 * constant by comparing getValue, so each code must stay unique.
		 */
		Create("Create", 0x01),
		CreateKeyPair("Create Key Pair", 0x02),
		Register("Register", 0x03),
		ReKey("Re-key", 0x04),
		DeriveKey("Derive Key", 0x05),
		Certify("Certify", 0x06),
		Recertify("Re-certify", 0x07),
		Locate("Locate", 0x08),
		Check("Check", 0x09),
		Get("Get", 0x0A),
		GetAttributes("Get Attributes", 0x0B),
		GetAttributeList("Get Attribute List", 0x0C),
		AddAttribute("Add Attribute", 0x0D),
		ModifyAttribute("Modify Attribute", 0x0E),
		DeleteAttribute("Delete Attribute", 0x0F),
		ObtainLease("Obtain Lease", 0x10),
		GetUsageAllocation("Get Usage Allocation", 0x11),
		Activate("Activate", 0x12),
		Revoke("Revoke", 0x13),
		Destroy("Destroy", 0x14),
		Archive("Archive", 0x15),
		Recover("Recover", 0x16),
		Validate("Validate", 0x17),
		Query("Query", 0x18),
		Cancel("Cancel", 0x19),
		Poll("Poll", 0x1A),
		Notify("Notify", 0x1B),
		Put("Put", 0x1C),
		ReKeyKeyPair("Re-key Key Pair", 0x1D),
		/**
		 * 0x1E is the highest listed code; a response carrying a larger one decodes as an unknown
		 * operation.
		 */
		DiscoverVersions("Discover Versions", 0x1E);

		private String printName;
		private long value;

		private OperationType(String printName, long value) {
			this.printName = printName;
			this.value = value;
		}

		public String getPrintName() {
			return printName;
		}

		public long getValue() {
			return value;
		}
	}
}
