/*
 * Checks the KMIP TTLV codec in both directions. Objects built with the kmip.api classes are
 * encoded, decoded by KMIPDecoder and printed by KMIPDebugPrinter2. Expected bytes for responses
 * and single items are assembled by the item helper straight from the layout. Because the helper
 * never calls the production encoder, a fault shared by encoder and decoder still shows up. Every
 * decode here passes false to KMIPDecoder, and the request test switches it to request mode before
 * decoding its own encoded message.
 */
package com.dalberex.internal.ttlv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalberex.internal.kmip.api.ArchiveDate;
import com.dalberex.internal.kmip.api.Attribute;
import com.dalberex.internal.kmip.api.AttributeValue;
import com.dalberex.internal.kmip.api.BlockCipher;
import com.dalberex.internal.kmip.api.CertificateRequestType;
import com.dalberex.internal.kmip.api.ContactInformation;
import com.dalberex.internal.kmip.api.Credential;
import com.dalberex.internal.kmip.api.CryptographicAlgorithm;
import com.dalberex.internal.kmip.api.CryptographicAlgorithms;
import com.dalberex.internal.kmip.api.CryptographicLength;
import com.dalberex.internal.kmip.api.CryptographicParameters;
import com.dalberex.internal.kmip.api.Extension;
import com.dalberex.internal.kmip.api.KeyBlock;
import com.dalberex.internal.kmip.api.KeyFormat;
import com.dalberex.internal.kmip.api.KeyMaterial;
import com.dalberex.internal.kmip.api.KeyValue;
import com.dalberex.internal.kmip.api.NameType;
import com.dalberex.internal.kmip.api.NameValue;
import com.dalberex.internal.kmip.api.ObjectType;
import com.dalberex.internal.kmip.api.OperationTypes;
import com.dalberex.internal.kmip.api.RequestBatchItem;
import com.dalberex.internal.kmip.api.RequestMessage;
import com.dalberex.internal.kmip.api.RequestPayload;
import com.dalberex.internal.kmip.api.ResponseBatchItem;
import com.dalberex.internal.kmip.api.ResponseMessage;
import com.dalberex.internal.kmip.api.ResponsePayload;
import com.dalberex.internal.kmip.api.SymmetricKey;
import com.dalberex.internal.kmip.api.TemplateAttribute;
import com.dalberex.internal.ttlv.decoder.KMIPDebugPrinter2;
import com.dalberex.internal.ttlv.decoder.KMIPDecoder;
import com.dalberex.security.nae.KMIPAttributeNames.KMIPAttribute;
import com.dalberex.security.nae.KMIPKeyFormatTypes;
import com.dalberex.security.nae.KMIPNameAttribute;
import com.dalberex.security.nae.KMIPResultStatuses.Statuses;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The TTLV codec against byte layouts written here from the KMIP 1.x spec, independently of
 * TTLVOutputStream.
 */
public class KMIPCodecTest {
	/**
	 * Sixteen ASCII bytes used as AES-128 key material, printable so the debug output can be
	 * searched for them.
	 */
	private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

	/** One item: tag, type, length, value padded to 8 bytes. Structures pass their members. */
	private static byte[] item(int tag, int type, byte[]... values) {
		// The values are concatenated first, so a structure's length is the sum of its already
		// padded members.
		ByteArrayOutputStream v = new ByteArrayOutputStream();
		for (byte[] b : values) {
			v.writeBytes(b);
		}
		int len = v.size();
		// The header is 8 bytes and the value is rounded up to a multiple of 8, with ByteBuffer's
		// zero fill as padding. For example, text("uid-1") has length 5 and becomes a 16-byte
		// item.
		ByteBuffer b = ByteBuffer.allocate(8 + (len + 7) / 8 * 8);
		// The tag is written as its low three bytes, big-endian. Then come the one-byte type and a
		// four-byte big-endian length that counts value bytes without padding.
		b.put((byte) (tag >> 16)).put((byte) (tag >> 8)).put((byte) tag).put((byte) type).putInt(len).put(v.toByteArray());
		return b.array();
	}

	/**
	 * Big-endian, as ByteBuffer writes by default, and used for the four-byte values.
	 */
	private static byte[] i32(int v) {
		return ByteBuffer.allocate(4).putInt(v).array();
	}

	/**
	 * Eight bytes, used for the date values, which are in seconds.
	 */
	private static byte[] i64(long v) {
		return ByteBuffer.allocate(8).putLong(v).array();
	}

	private static byte[] text(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	public void registerRequestRoundTripsThroughDecoderAndPrinter() throws Exception {
		// built as KMIPRequest.writeKeyRegisterRequest builds it
		RequestMessage rm = new RequestMessage();
		RequestBatchItem bi = new RequestBatchItem(OperationTypes.OperationType.Register);
		rm.addBatchItem(bi);
		RequestPayload payload = new RequestPayload();
		payload.add(new ObjectType(ObjectType.ObjectTypes.SymmetricKey));
		TemplateAttribute ta = new TemplateAttribute();
		AttributeValue name = new AttributeValue();
		name.addAttribute(new NameValue("k1"));
		name.addAttribute(new NameType(KMIPNameAttribute.NameTypes.UninterpretedTextString));
		ta.add(new Attribute(KMIPAttribute.Name, name));
		AttributeValue mask = new AttributeValue();
		mask.setIntegerVal(12);
		ta.add(new Attribute(KMIPAttribute.CryptographicUsageMask, mask));
		payload.add(ta);
		SymmetricKey key = new SymmetricKey();
		KeyBlock kb = new KeyBlock();
		key.setKeyBlock(kb);
		kb.setKeyFormat(new KeyFormat(KMIPKeyFormatTypes.KeyFormatType.Raw));
		kb.setCryptographicLength(new CryptographicLength(128));
		kb.setCryptographicAlgorithm(new CryptographicAlgorithm(CryptographicAlgorithms.Algorithm.aes));
		KeyValue kv = new KeyValue();
		KeyMaterial km = new KeyMaterial();
		km.setKeyMaterial(KEY);
		kv.setKeyMaterial(km);
		kb.setKeyValue(kv);
		payload.add(key);
		bi.setRequestPayload(payload);
		byte[] encoded = rm.encode();

		// Every TTLV item is padded to 8 bytes, so the whole message is too.
		assertEquals(0, encoded.length % 8);
		// The outer length field at offset 4 counts everything after the 8-byte header.
		assertEquals(encoded.length - 8, ByteBuffer.wrap(encoded, 4, 4).getInt());
		KMIPDecoder decoder = new KMIPDecoder(false);
		decoder.setRequestMode();
		List<Object> decoded = decoder.decode(encoded);
		// Re-encoding what was decoded must give the same bytes, which checks field order and
		// padding as well as values.
		assertArrayEquals(encoded, ((RequestMessage) decoded.get(0)).encode());

		LinkedList<String> lines = new KMIPDebugPrinter2().decode(encoded);
		// The first token of each of the first four lines is the item name, so this pins that the
		// printer walks items in wire order, nested items first.
		assertEquals("[RequestMessage, RequestHeader, ProtocolVersion, ProtocolVersionMajor]",
				lines.stream().limit(4).map(l -> l.trim().split(" ")[0]).toList().toString(), "wire order");
		// Each line gives the name, the tag in hex, the type, the value length and the value.
		assertTrue(lines.stream().anyMatch(l -> l.trim().equals("NameValue (420055) TextString 2: k1")), lines.toString());
		// 30313233 is the hex of the key's first four ASCII bytes, so no line may show the raw
		// material.
		assertTrue(lines.stream().noneMatch(l -> l.contains("30313233")), "key material is not printed");
	}

	@Test
	public void responseDecodesIntoWhatKMIPResponseReads() throws Exception {
		// A successful Get item with batch ID "7" and a key block of KEY's 16 bytes. The asserts
		// below map operation 0x0A to Get, status 0 to Success and algorithm 3 to aes.
		byte[] get = item(0x42000F, 1,
				item(0x42005C, 5, i32(0x0A)),
				item(0x420093, 8, text("7")),
				item(0x42007F, 5, i32(0)),
				item(0x42007C, 1,
						item(0x420057, 5, i32(2)),
						item(0x420094, 7, text("uid-1")),
						item(0x42008F, 1, item(0x420040, 1,
								item(0x420042, 5, i32(1)),
								item(0x420045, 1, item(0x420043, 8, KEY)),
								item(0x420028, 5, i32(3)),
								item(0x42002A, 2, i32(128))))));
		// Lists the UID first, then three attributes: a Name structure, a date of 1700000000
		// seconds and the usage mask 12.
		byte[] getAttributes = item(0x42000F, 1,
				item(0x42005C, 5, i32(0x0B)),
				item(0x420093, 8, text("8")),
				item(0x42007F, 5, i32(0)),
				item(0x42007C, 1,
						item(0x420094, 7, text("uid-1")),
						item(0x420008, 1, item(0x42000A, 7, text("Name")),
								item(0x42000B, 1, item(0x420055, 7, text("k1")), item(0x420054, 5, i32(1)))),
						item(0x420008, 1, item(0x42000A, 7, text("Initial Date")), item(0x42000B, 9, i64(1700000000L))),
						item(0x420008, 1, item(0x42000A, 7, text("Cryptographic Usage Mask")), item(0x42000B, 2, i32(12)))));
		// A failed item with status 1, a reason code and a message, but no payload at all.
		byte[] failed = item(0x42000F, 1,
				item(0x42005C, 5, i32(0x14)),
				item(0x420093, 8, text("9")),
				item(0x42007F, 5, i32(1)),
				item(0x42007E, 5, i32(1)),
				item(0x42007D, 7, text("not found")));
		// The header structure comes first, then the three batch items in order. The decoder must
		// keep that order for the index lookups below.
		byte[] response = item(0x42007B, 1,
				item(0x42007A, 1,
						item(0x420069, 1, item(0x42006A, 2, i32(1)), item(0x42006B, 2, i32(1))),
						item(0x420092, 9, i64(1700000000L)),
						item(0x42000D, 2, i32(3))),
				get, getAttributes, failed);

		ResponseMessage rm = (ResponseMessage) new KMIPDecoder(false).decode(response).get(0);
		List<ResponseBatchItem> items = rm.getResponseBatchItems();
		assertEquals(3, items.size());

		ResponseBatchItem rbi = items.get(0);
		assertEquals("7", new String(rbi.getBatchId().getBatchID()));
		assertEquals(Statuses.Success, rbi.getResultStatus().getResultStatus());
		assertEquals(OperationTypes.OperationType.Get, rbi.getOperation().getOperationType());
		KeyBlock kb = rbi.getResponsePayload().getManagedObject().getKeyBlock();
		assertArrayEquals(KEY, kb.getKeyValue().getKeyMaterial().getKeyMaterial());
		assertEquals("aes", kb.getCryptographicAlgorithm().getCryptographicAlgorithm().getPrintName());
		assertEquals(128, kb.getCryptographicLength().getCryptographicLength());
		assertEquals(KMIPKeyFormatTypes.KeyFormatType.Raw, kb.getKeyFormat().getKeyFormatType());

		List<Object> attrs = items.get(1).getResponsePayload().getAllResponsePayload();
		// Index 0 of the payload is the UID text, so the attributes start at 1.
		Attribute nameAttr = (Attribute) attrs.get(1);
		assertEquals(KMIPAttribute.Name, nameAttr.getAttributeName().getAttributeName());
		assertEquals("k1", ((NameValue) nameAttr.getAttributeValue().getAttributes().get(0)).getNameValue());
		// The wire value is in seconds and the Calendar is in milliseconds, so 1700000000 becomes
		// 1700000000000.
		assertEquals(1700000000000L, ((Attribute) attrs.get(2)).getAttributeValue().getDateTimeVal().getTimeInMillis());
		assertEquals(12, ((Attribute) attrs.get(3)).getAttributeValue().getIntegerVal());

		ResponseBatchItem fail = items.get(2);
		assertEquals(Statuses.OperationFailed, fail.getResultStatus().getResultStatus());
		assertEquals("not found", fail.getResultMessage().getResultMessage());
		// With no payload in the bytes, the decoder leaves it null rather than making an empty
		// one.
		assertNull(fail.getResponsePayload());
	}

	@Test
	public void unknownTagsDecodeAsExtensions() throws Exception {
		// 0x540001 is a tag the decoder has no class for. It is wrapped in a payload structure so
		// that it is decoded as a member.
		byte[] payload = item(0x42007C, 1, item(0x540001, 7, text("vendor")));

		ResponsePayload rp = (ResponsePayload) new KMIPDecoder(false).decode(payload).get(0);
		// The unknown item is kept as an Extension holding its tag and decoded text, not dropped.
		Extension leaf = (Extension) rp.getAllResponsePayload().get(0);
		assertEquals(0x540001, leaf.getExtensionTag());
		assertEquals("vendor", leaf.getValue());
	}

	@Test
	public void requestItemsEncodeAsTheSpecLaysThemOut() throws Exception {
		// The credential encodes as a structure: an enumeration, then a nested structure holding
		// the two text strings, in that order.
		assertArrayEquals(item(0x420023, 1, item(0x420024, 5, i32(1)),
				item(0x420025, 1, item(0x420099, 7, text("u")), item(0x4200A1, 7, text("p")))),
				new Credential("u", "p").encode());
		BlockCipher cbc = new BlockCipher();
		cbc.setBlockCipherMode(1);
		// Only the block cipher mode is set, so the three null arguments must leave no items
		// behind.
		assertArrayEquals(item(0x42002B, 1, item(0x420011, 5, i32(1))),
				new CryptographicParameters(cbc, null, null, null).encode());
		assertArrayEquals(item(0x420019, 5, i32(2)), new CertificateRequestType(2).encode());
		// Lengths count UTF-8 bytes: the nine characters, with ë and Ä taking two bytes each, come
		// to 11 bytes, padded to 16.
		assertArrayEquals(item(0x420022, 7, text("Zoë Ärzte")), new ContactInformation("Zoë Ärzte").encode());
	}

	@Test
	public void archiveDateEncodesAndDecodesAsOneDateTime() throws Exception {
		Calendar cal = Calendar.getInstance();
		// The calendar holds milliseconds and the item holds 1700000000 seconds, so encoding
		// divides by 1000 and decoding multiplies back.
		cal.setTimeInMillis(1700000000000L);
		byte[] date = item(0x420005, 9, i64(1700000000L));
		assertArrayEquals(date, new ArchiveDate(cal).encode());
		ArchiveDate decoded = (ArchiveDate) new KMIPDecoder(false).decode(date).get(0);
		assertEquals(1700000000000L, decoded.getArchiveDate().getTimeInMillis());
	}
}
