/*
 * Enumerates the KMIP revocation reason codes 1 through 7. Each has a display name, returned by
 * toString and getPrintName, and a numeric value returned by getValue.
 */
package com.dalberex.security.nae;

public enum KMIPRevocationReasons {
	Unspecified ("Unspecified", 0x00000001),
	KeyCompromise ("Key Compromise", 0x00000002),
	CACompromise ("CA Compromise", 0x00000003),
	AffiliationChanged ("Affiliation Changed", 0x00000004),
	Superseded ("Superseded", 0x00000005),
	CessationOfOperation ("Cessation of Operation", 0x00000006),
	PrivilegeWithdrawn ("PrivilegeWithdrawn", 0x00000007);
	
		String printName;
		long value;
		
		KMIPRevocationReasons(String name, long value) {
			this.value = value;
			this.printName = name;
		}
		
		/**
		 * Returns the display name, such as "Key Compromise", rather than the constant name.
		 */
		public String toString() {
			return printName;
		}

		public String getPrintName() {
			return printName;
		}

		public long getValue() {
			return value;
		}

}
