/*
 * Maps each KMIP tag code to the class built for that tag and, for a leaf, to the name of the
 * setter that takes it. Each entry ties three things together: the numeric code, the class and the
 * setter name. A change to a named class must keep its method names in step with the strings here.
 * The table imports nearly all of its classes from the kmip.api package.
 */
package com.dalberex.internal.ttlv;

import com.dalberex.internal.kmip.api.ActivationDate;
import com.dalberex.internal.kmip.api.ApplicationData;
import com.dalberex.internal.kmip.api.ApplicationNamespace;
import com.dalberex.internal.kmip.api.ApplicationSpecificInformation;
import com.dalberex.internal.kmip.api.ArchiveDate;
import com.dalberex.internal.kmip.api.AsynchronousCorrelationValue;
import com.dalberex.internal.kmip.api.AsynchronousIndicator;
import com.dalberex.internal.kmip.api.Attribute;
import com.dalberex.internal.kmip.api.AttributeIndex;
import com.dalberex.internal.kmip.api.AttributeName;
import com.dalberex.internal.kmip.api.AttributeValue;
import com.dalberex.internal.kmip.api.BatchCount;
import com.dalberex.internal.kmip.api.BatchErrorContinuationOption;
import com.dalberex.internal.kmip.api.BatchItemId;
import com.dalberex.internal.kmip.api.BatchOrderOption;
import com.dalberex.internal.kmip.api.BlockCipher;
import com.dalberex.internal.kmip.api.Certificate;
import com.dalberex.internal.kmip.api.CertificateIssuerDistinguishedName;
import com.dalberex.internal.kmip.api.CertificateRequest;
import com.dalberex.internal.kmip.api.CertificateRequestType;
import com.dalberex.internal.kmip.api.CertificateSubjectAlternativeName;
import com.dalberex.internal.kmip.api.CertificateSubjectDistinguishedName;
import com.dalberex.internal.kmip.api.CertificateType;
import com.dalberex.internal.kmip.api.CertificateValue;
import com.dalberex.internal.kmip.api.CompromiseDate;
import com.dalberex.internal.kmip.api.CompromiseOccurenceDate;
import com.dalberex.internal.kmip.api.ContactInformation;
import com.dalberex.internal.kmip.api.Credential;
import com.dalberex.internal.kmip.api.CryptographicAlgorithm;
import com.dalberex.internal.kmip.api.CryptographicLength;
import com.dalberex.internal.kmip.api.CryptographicParameters;
import com.dalberex.internal.kmip.api.Extension;
import com.dalberex.internal.kmip.api.HashingAlgorithm;
import com.dalberex.internal.kmip.api.KeyBlock;
import com.dalberex.internal.kmip.api.KeyFormat;
import com.dalberex.internal.kmip.api.KeyMaterial;
import com.dalberex.internal.kmip.api.KeyRoleType;
import com.dalberex.internal.kmip.api.KeyValue;
import com.dalberex.internal.kmip.api.LinkType;
import com.dalberex.internal.kmip.api.LinkedObjectIdentifier;
import com.dalberex.internal.kmip.api.NameAttribute;
import com.dalberex.internal.kmip.api.NameType;
import com.dalberex.internal.kmip.api.NameValue;
import com.dalberex.internal.kmip.api.ObjectType;
import com.dalberex.internal.kmip.api.Offset;
import com.dalberex.internal.kmip.api.Operation;
import com.dalberex.internal.kmip.api.PaddingMethod;
import com.dalberex.internal.kmip.api.PrivateKey;
import com.dalberex.internal.kmip.api.ProtocolVersion;
import com.dalberex.internal.kmip.api.PublicKey;
import com.dalberex.internal.kmip.api.RequestHeader;
import com.dalberex.internal.kmip.api.RequestMessage;
import com.dalberex.internal.kmip.api.RequestPayload;
import com.dalberex.internal.kmip.api.ResponseBatchItem;
import com.dalberex.internal.kmip.api.ResponseHeader;
import com.dalberex.internal.kmip.api.ResponseMessage;
import com.dalberex.internal.kmip.api.ResponsePayload;
import com.dalberex.internal.kmip.api.ResultMessage;
import com.dalberex.internal.kmip.api.ResultReason;
import com.dalberex.internal.kmip.api.ResultStatus;
import com.dalberex.internal.kmip.api.RevocationMessage;
import com.dalberex.internal.kmip.api.RevocationReason;
import com.dalberex.internal.kmip.api.RevocationReasonCode;
import com.dalberex.internal.kmip.api.SecretData;
import com.dalberex.internal.kmip.api.SecretDataType;
import com.dalberex.internal.kmip.api.ServerInformation;
import com.dalberex.internal.kmip.api.SymmetricKey;
import com.dalberex.internal.kmip.api.Template;
import com.dalberex.internal.kmip.api.TemplateAttribute;
import com.dalberex.internal.kmip.api.TimeStamp;
import com.dalberex.internal.kmip.api.UniqueIdentifier;
import com.dalberex.internal.kmip.api.VendorIdentification;
import com.dalberex.internal.kmip.api.WrappingMethod;
import com.dalberex.security.nae.KMIPQueryFunction;

/**
 * KMIP 1.x tags. Each tag names the class the decoder builds for it and, for a leaf, the setter
 * that takes the decoded value. Tags not listed here decode as Extension.
 */
public class TTLVTag {

	/**
	 * Username, Password and the Credential's type and value belong to request-only classes, so
	 * they decode as Extension.
	 */
	public enum TagValues {
		/**
		 * Constants run in ascending code order and each code appears once. A lookup by value,
		 * such as TTLVStructure.byValue, returns the first match, so a duplicate code would hide
		 * the later constant.
		 */
		ActivationDate(0x420001, ActivationDate.class, "setActivationDate"),
		ApplicationData(0x420002, ApplicationData.class, "setApplicationData"),
		ApplicationNamespace(0x420003, ApplicationNamespace.class, "setApplicationNamespace"),
		/**
		 * A null third argument names no setter, and getSetterMethod hands that null back, so
		 * callers must check for it before using it as a method name.
		 */
		ApplicationSpecificInformation(0x420004, ApplicationSpecificInformation.class, null),
		ArchiveDate(0x420005, ArchiveDate.class, "setArchiveDate"),
		AsynchronousCorrelationValue(0x420006, AsynchronousCorrelationValue.class, "setAsynchronousCorrelationValue"),
		AsynchronousIndicator(0x420007, AsynchronousIndicator.class, null),
		Attribute(0x420008, Attribute.class, null),
		AttributeIndex(0x420009, AttributeIndex.class, "setAttributeIndex"),
		AttributeName(0x42000A, AttributeName.class, "setAttributeName"),
		/**
		 * AttributeValue names no setter here; the TTLVType comment describes its typed setter,
		 * which is built from the item type's constant name instead.
		 */
		AttributeValue(0x42000B, AttributeValue.class, null),
		BatchCount(0x42000D, BatchCount.class, "setBatchCount"),
		BatchErrorContinuationOption(0x42000E, BatchErrorContinuationOption.class, "setBatchErrorContinuationOption"),
		/**
		 * The BatchItem tag maps to ResponseBatchItem, so this table gives the response-side class
		 * for every batch item.
		 */
		BatchItem(0x42000F, ResponseBatchItem.class, null),
		BatchOrderOption(0x420010, BatchOrderOption.class, "setBatchOrderOption"),
		/**
		 * The constant, the class and the setter need not share a name: BlockCipherMode builds a
		 * BlockCipher and hands it to setBlockCipherMode.
		 */
		BlockCipherMode(0x420011, BlockCipher.class, "setBlockCipherMode"),
		Certificate(0x420013, Certificate.class, null),
		CertificateIssuerDistinguishedName(0x420017, CertificateIssuerDistinguishedName.class, "setCertificateIssuerDistinguishedName"),
		CertificateRequest(0x420018, CertificateRequest.class, "setDigestValue"),
		CertificateRequestType(0x420019, CertificateRequestType.class, null),
		CertificateSubjectAlternativeName(0x42001B, CertificateSubjectAlternativeName.class, "setCertificateSubjectAlternativeName"),
		CertificateSubjectDistinguishedName(0x42001C, CertificateSubjectDistinguishedName.class, "setCertificateSubjectDistinguishedName"),
		CertificateType(0x42001D, CertificateType.class, "setCertificateType"),
		CertificateValue(0x42001E, CertificateValue.class, "setCertificateValue"),
		/**
		 * CommonTemplateAttribute, PrivateKeyTemplateAttribute, PublicKeyTemplateAttribute and
		 * TemplateAttribute all build TemplateAttribute, so only the tag itself tells these four
		 * apart.
		 */
		CommonTemplateAttribute(0x42001F, TemplateAttribute.class, null),
		CompromiseDate(0x420020, CompromiseDate.class, "setCompromiseDate"),
		/**
		 * The setter string follows the class's spelling, CompromiseOccurenceDate, not the
		 * constant's. Because it is a plain string, the compiler does not check it against the
		 * method.
		 */
		CompromiseOccurrenceDate(0x420021, CompromiseOccurenceDate.class, "setCompromiseOccurenceDate"),
		ContactInformation(0x420022, ContactInformation.class, "setContactInformation"),
		Credential(0x420023, Credential.class, null),
		/**
		 * Entries mapped to Extension decode the same way as tags missing from this table.
		 */
		CredentialType(0x420024, Extension.class, null),
		CredentialValue(0x420025, Extension.class, null),
		CryptographicAlgorithm(0x420028, CryptographicAlgorithm.class, "setCryptographicAlgorithm"),
		CryptographicLength(0x42002A, CryptographicLength.class, "setCryptographicLength"),
		CryptographicParameters(0x42002B, CryptographicParameters.class, null),
		HashingAlgorithm(0x420038, HashingAlgorithm.class, "setHashingAlgorithm"),
		KeyBlock(0x420040, KeyBlock.class, null),
		/**
		 * KeyFormatType builds a KeyFormat, which is passed to setKeyFormatType.
		 */
		KeyFormatType(0x420042, KeyFormat.class, "setKeyFormatType"),
		KeyMaterial(0x420043, KeyMaterial.class, "setKeyMaterial"),
		KeyValue(0x420045, KeyValue.class, null),
		LinkType(0x42004B, LinkType.class, "setLinkType"),
		LinkedObjectIdentifier(0x42004C, LinkedObjectIdentifier.class, "setLinkedObjectIdentifier"),
		/**
		 * The Name tag builds a NameAttribute, the same class that KMIPAttributes.getNameAttribute
		 * fills from a Name attribute's members.
		 */
		Name(0x420053, NameAttribute.class, null),
		NameType(0x420054, NameType.class, "setNameType"),
		NameValue(0x420055, NameValue.class, "setNameValue"),
		ObjectType(0x420057, ObjectType.class, "setObjectType"),
		Offset(0x420058, Offset.class, "setOffset"),
		Operation(0x42005C, Operation.class, "setOperation"),
		PaddingMethod(0x42005F, PaddingMethod.class, "setPaddingMethod"),
		PrivateKey(0x420064, PrivateKey.class, null),
		PrivateKeyTemplateAttribute(0x420065, TemplateAttribute.class, null),
		ProtocolVersion(0x420069, ProtocolVersion.class, null),
		/**
		 * ProtocolVersionMajor and ProtocolVersionMinor build Extension, although ProtocolVersion
		 * has its own class, so the two members of a version decode as Extension.
		 */
		ProtocolVersionMajor(0x42006A, Extension.class, null),
		ProtocolVersionMinor(0x42006B, Extension.class, null),
		PublicKey(0x42006D, PublicKey.class, null),
		PublicKeyTemplateAttribute(0x42006E, TemplateAttribute.class, null),
		/**
		 * QueryFunction is the only entry whose class comes from com.dalberex.security.nae rather
		 * than the kmip.api package.
		 */
		QueryFunction(0x420074, KMIPQueryFunction.class, "setQueryFunction"),
		RequestHeader(0x420077, RequestHeader.class, null),
		RequestMessage(0x420078, RequestMessage.class, null),
		RequestPayload(0x420079, RequestPayload.class, null),
		ResponseHeader(0x42007A, ResponseHeader.class, null),
		ResponseMessage(0x42007B, ResponseMessage.class, null),
		ResponsePayload(0x42007C, ResponsePayload.class, null),
		ResultMessage(0x42007D, ResultMessage.class, "setResultMessage"),
		ResultReason(0x42007E, ResultReason.class, "setResultReason"),
		ResultStatus(0x42007F, ResultStatus.class, "setResultStatus"),
		RevocationMessage(0x420080, RevocationMessage.class, "setRevocationMessage"),
		RevocationReason(0x420081, RevocationReason.class, null),
		RevocationReasonCode(0x420082, RevocationReasonCode.class, "setRevocationReasonCode"),
		/**
		 * KeyRoleType sits between RevocationReasonCode and SecretData because the list follows
		 * code order, not name order.
		 */
		KeyRoleType(0x420083, KeyRoleType.class, "setKeyRoleType"),
		SecretData(0x420085, SecretData.class, null),
		SecretDataType(0x420086, SecretDataType.class, "setSecretDataType"),
		ServerInformation(0x420088, ServerInformation.class, null),
		SymmetricKey(0x42008F, SymmetricKey.class, null),
		Template(0x420090, Template.class, null),
		TemplateAttribute(0x420091, TemplateAttribute.class, null),
		TimeStamp(0x420092, TimeStamp.class, "setTimeStamp"),
		/**
		 * UniqueBatchItemID builds a BatchItemId and uses setBatchID; neither name follows from
		 * the constant's.
		 */
		UniqueBatchItemID(0x420093, BatchItemId.class, "setBatchID"),
		UniqueIdentifier(0x420094, UniqueIdentifier.class, "setUniqueIdentifier"),
		Username(0x420099, Extension.class, null),
		VendorIdentification(0x42009D, VendorIdentification.class, "setVendorIdentification"),
		/**
		 * The class matches the constant, but the setter name adds Type.
		 */
		WrappingMethod(0x42009E, WrappingMethod.class, "setWrappingMethodType"),
		Password(0x4200A1, Extension.class, null);

		/**
		 * The numeric tag code, unique across the constants.
		 */
		private final int value;
		/**
		 * The class built for this tag; TemplateAttribute and Extension each serve several tags.
		 */
		private final Class<?> clazz;
		/**
		 * The setter name is kept as a string, which the compiler never checks against clazz. A
		 * renamed method is therefore found only at run time.
		 */
		private final String setterMethod;

		private TagValues(int value, Class<?> clazz, String setterMethod) {
			this.value = value;
			this.clazz = clazz;
			this.setterMethod = setterMethod;
		}

		/**
		 * The numeric code, which is the key for any lookup of this enum by value.
		 */
		public int getValue() {
			return value;
		}

		public Class<?> getClazz() {
			return clazz;
		}

		/**
		 * The leaf setter's name, or null for a structure.
		 */
		public String getSetterMethod() {
			return setterMethod;
		}
	}
}
