/*
 * Builds Name attributes of one fixed type for KMIP requests; the nested enum gives both name
 * types with their numeric values.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.kmip.api.NameAttribute;
import com.dalberex.internal.kmip.api.NameType;

/**
 * A Name of type Uninterpreted Text String; in a Template-Attribute it refers to a registered
 * template by its name.
 */
public class KMIPNameAttribute extends NameAttribute {

	public enum NameTypes {
		UninterpretedTextString("Uninterpreted Text String", 1),
		URI("URI", 2);

		private String printName;
		private long val;

		private NameTypes(String printName, long val) {
			this.printName = printName;
			this.val = val;
		}

		public String getPrintName() {
			return printName;
		}

		public long getVal() {
			return val;
		}
	}

	public KMIPNameAttribute(String name) {
		// Always uses the Uninterpreted Text String type; URI is never chosen by this constructor.
		super(name, new NameType(NameTypes.UninterpretedTextString));
	}
}
