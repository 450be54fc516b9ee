/*
 * Describes every KMIP 1.x attribute by wire name, value type and read-only flag. When the class
 * loads, it builds a map from wire name to constant so that a received name can be resolved. Names
 * absent from that map are custom attributes.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.ttlv.TTLVType.TTLVtypes;

import java.util.HashMap;
import java.util.Set;

/**
 * The KMIP 1.x attributes: the name sent on the wire, the type of the value, and whether a client
 * may not add it after the object exists.
 */
public class KMIPAttributeNames {

	public enum KMIPAttribute {
		/**
		 * The third argument is readOnly: it is true for Unique Identifier and false for a
		 * client-settable attribute such as Name.
		 */
		UniqueIdentifier("Unique Identifier", TTLVtypes.TextString, true),
		/**
		 * Sequence marks a structured value, whose value holds members rather than a single item.
		 */
		Name("Name", TTLVtypes.Sequence, false),
		ObjectType("Object Type", TTLVtypes.Enumeration, true),
		CryptographicAlgorithm("Cryptographic Algorithm", TTLVtypes.Enumeration, true),
		CryptographicLength("Cryptographic Length", TTLVtypes.Integer, true),
		CryptographicParameters("Cryptographic Parameters", TTLVtypes.Sequence, false),
		CryptographicDomainParameters("Cryptographic Domain Parameters", TTLVtypes.Sequence, true),
		CertificateType("Certificate Type", TTLVtypes.Enumeration, true),
		CertificateLength("Certificate Length", TTLVtypes.Integer, true),
		X509CertificateIdentifier("X.509 Certificate Identifier", TTLVtypes.Sequence, true),
		X509CertificateSubject("X.509 Certificate Subject", TTLVtypes.Sequence, true),
		X509CertificateIssuer("X.509 Certificate Issuer", TTLVtypes.Sequence, true),
		CertificateIdentifier("Certificate Identifier", TTLVtypes.Sequence, true),
		CertificateSubject("Certificate Subject", TTLVtypes.Sequence, true),
		CertificateIssuer("Certificate Issuer", TTLVtypes.Sequence, true),
		DigitalSignatureAlgorithm("Digital Signature Algorithm", TTLVtypes.Enumeration, true),
		Digest("Digest", TTLVtypes.Sequence, true),
		OperationPolicyName("Operation Policy Name", TTLVtypes.TextString, false),
		CryptographicUsageMask("Cryptographic Usage Mask", TTLVtypes.Integer, true),
		/**
		 * Lease Time is the only Interval here; TTLVType carries an Interval as a long.
		 */
		LeaseTime("Lease Time", TTLVtypes.Interval, true),
		UsageLimits("Usage Limits", TTLVtypes.Sequence, false),
		State("State", TTLVtypes.Enumeration, true),
		InitialDate("Initial Date", TTLVtypes.DateTime, true),
		ActivationDate("Activation Date", TTLVtypes.DateTime, false),
		ProcessStartDate("Process Start Date", TTLVtypes.DateTime, false),
		ProtectStopDate("Protect Stop Date", TTLVtypes.DateTime, false),
		DeactivationDate("Deactivation Date", TTLVtypes.DateTime, false),
		DestroyDate("Destroy Date", TTLVtypes.DateTime, true),
		CompromiseOccurrenceDate("Compromise Occurrence Date", TTLVtypes.DateTime, true),
		CompromiseDate("Compromise Date", TTLVtypes.DateTime, true),
		RevocationReason("Revocation Reason", TTLVtypes.Sequence, true),
		ArchiveDate("Archive Date", TTLVtypes.DateTime, true),
		ObjectGroup("Object Group", TTLVtypes.TextString, false),
		Fresh("Fresh", TTLVtypes.Boolean, true),
		Link("Link", TTLVtypes.Sequence, false),
		ApplicationSpecificInformation("Application Specific Information", TTLVtypes.Sequence, false),
		ContactInformation("Contact Information", TTLVtypes.TextString, false),
		LastChangeDate("Last Change Date", TTLVtypes.DateTime, true),
		/**
		 * Any name the list above does not hold (KMIP custom names start with "x-" or "y-"); its
		 * value may have any type.
		 */
		CustomAttribute("Custom Attribute", null, false);

		/**
		 * The wire spelling, with spaces, as opposed to the constant name; map lookups use this
		 * spelling.
		 */
		private String name;
		/**
		 * Null only for CustomAttribute.
		 */
		private TTLVtypes type;
		private boolean readOnly;

		private KMIPAttribute(String name, TTLVtypes type, boolean readOnly) {
			this.name = name;
			this.type = type;
			this.readOnly = readOnly;
		}

		public String getName() {
			return name;
		}

		public TTLVtypes getType() {
			return type;
		}

		public boolean isReadOnly() {
			return readOnly;
		}
	}

	/**
	 * The standard attributes by their KMIP name; CustomAttribute is not in it.
	 */
	public static HashMap<String, KMIPAttribute> attributeNameMap = new HashMap<String, KMIPAttribute>();

	static {
		// Filled once when the class loads, keyed by getName, so "Cryptographic Length" maps to
		// CryptographicLength.
		for (KMIPAttribute a : KMIPAttribute.values()) {
			// CustomAttribute is left out, so looking up its placeholder name "Custom Attribute"
			// returns null like any other custom name.
			if (a != KMIPAttribute.CustomAttribute) {
				attributeNameMap.put(a.getName(), a);
			}
		}
	}

	public static Set<String> getAttributeNames() {
		// Returns the map's live key view, so later changes to the map show through it.
		return attributeNameMap.keySet();
	}
}
