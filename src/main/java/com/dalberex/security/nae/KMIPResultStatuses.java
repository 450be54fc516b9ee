/*
 * Lists the KMIP result status codes, each with a display name. KMIPResponse compares a batch
 * item's status against Success by enum identity.
 */
package com.dalberex.security.nae;

public interface KMIPResultStatuses {
	
	public enum Statuses {
		Success("Success",0x00000000),
		OperationFailed("Operation Failed", 0x00000001),
		OperationPending("Operation Pending", 0x00000002),
		OperationUndone("Operation Undone", 0x00000003),
		/**
		 * The L suffix is needed because 0x80000000 as an int literal is negative; as a long it
		 * stays 2147483648.
		 */
		Extensions("Extension", 0x80000000L);

		String printName;
		long value;

		public long getValue() 
		{
			return this.value;
		}

		public String getPrintName() {
			return this.printName;
		}
		
		/**
		 * Constructor for ResultStatuses
		 * 
		 * @param desc
		 *            status description
		 * @param value
		 *            status value
		 */
		private Statuses(String desc, long value) {
			this.printName = desc;
			this.value = value;
		}

	}

}
