package com.dalberex.internal.ttlv.decoder;

import com.dalberex.internal.kmip.api.Extension;
import com.dalberex.internal.ttlv.TTLVEncoder;
import com.dalberex.internal.ttlv.TTLVInputStream;
import com.dalberex.internal.ttlv.TTLVTag;
import com.dalberex.internal.ttlv.TTLVType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Turns TTLV bytes into objects: each tag maps to a class, leaves are built through their setter,
 * and structures receive their decoded members by reflection.
 */
public class KMIPDecoder {
	int indent = 0;
	boolean debugEnabled = false;
	boolean requestMode = false;
	private static HashMap<Integer, TTLVTag.TagValues> tagsByValue = null;
	private static HashMap<Integer, Class<?>> classesByType = null;
	private static final Logger logger = LogManager.getLogger(KMIPDecoder.class);

	static {
		if (tagsByValue == null) {
			tagsByValue = new HashMap();
			for (TTLVTag.TagValues t : TTLVTag.TagValues.values()) {
				tagsByValue.put(t.getValue(), t);
			}
		}
		if (classesByType == null) {
			classesByType = new HashMap();
			for (TTLVType.TTLVtypes t : TTLVType.TTLVtypes.values()) {
				classesByType.put(t.getType(), t.getNativeClazz());
			}
		}
	}

	public KMIPDecoder() {
		// The debug echo is fixed from the logger's level at construction time.
		debugEnabled = logger.isDebugEnabled();
	}

	public KMIPDecoder(boolean debugEnabled) {
		this.debugEnabled = debugEnabled;
	}

	/**
	 * One-way switch: BatchItem then decodes as RequestBatchItem and RequestPayload keeps its own
	 * class. There is no way to reset it.
	 */
	public void setRequestMode() {
		requestMode = true;
	}

	public ArrayList<Object> decode(byte[] data) throws Exception {

		TTLVInputStream tin = new TTLVInputStream(new ByteArrayInputStream(data));

		ArrayList<Object> structureMembers = new ArrayList<Object>();
		ArrayList<Object> childStructureMembers = null;

		Method setterMethod = null;

		try {

			while (tin.available() > 0) { // loop through all of the TLVs read in
														// from the response
				// attach all setters to the response batch item.
				tin.readNextField(); // read the next TLV structure into the tin variable.
				int type = tin.getType(); // TTLV type from the current tin
				// Tags with no enum constant give null, which classForTag maps to Extension.
				TTLVTag.TagValues tag = tagsByValue.get(tin.getTag()); // find the tag for the
																					// current TLV
				if (type == TTLVType.TTLVtypes.Sequence.getType()) { // if it's a structure,
																		// read it in and deconstruct it
					Class<?> structure = classForTag(tag); // find the java.lang.Class of the
																	// corresponding TLV structure

					childStructureMembers = new ArrayList<Object>();

					int structureLength = tin.getLength();
					byte[] contents = new byte[structureLength];

					logDebug(padding(indent) + "Structure: " + structure.getSimpleName());
					tin.read(contents, 0, tin.getLength());

					indent += 4;

					/**
					 * Here it is, the recursive plunge to the nether regions of the TLV.
					 */
					childStructureMembers = decode(contents);

					indent -= 4;
					// This is the data type we want. Make an instance of it.
					Object structureObject = structure.newInstance();

					for (Object member : childStructureMembers) {
						logDebug(padding(indent) + "    Member: " + member.toString());

						/**
						 * To use reflection, the java.lang.Class of the setter argument is needed.
						 */
						Class<?> memberClazz = member.getClass();

						/**
						 * The setter begins with the letter "set" and continues
						 * with the member class's simple name in camel case.
						 */
						String setter = setterName(memberClazz.getSimpleName());

						logDebug(padding(indent) + "Looking for method " + setter + " in "
								+ structure.getName() + " for class " + memberClazz.getName());

						try {
							// getMethod matches the parameter type exactly, so the setter must
							// take the member's own class, not a supertype.
							setterMethod = structure.getMethod(setter, memberClazz);
						} catch (java.lang.NoSuchMethodException nsme) {
							// if the setter does not exist, it is likely stored in a list, so the add method
							// will do
							setterMethod = structure.getMethod("add", TTLVEncoder.class);
						}
						Object[] arglist = new Object[1];
						arglist[0] = member;

						setterMethod.invoke(structureObject, arglist);

					}
					structureMembers.add(structureObject);
				} else {
					structureMembers.add(decodeLeaf(tin, type, tag));
				}
			}
			return structureMembers;
		} catch (Exception e) {
			logger.error(padding(indent) + "Error on " + tagsByValue.get(tin.getTag()));
			e.printStackTrace();
			throw e;
		}
	}

	private String setterName(String name) {
		// Example: "UniqueIdentifier" gives "setUniqueIdentifier"; an empty name throws
		// StringIndexOutOfBoundsException.
		return "set" + name.toUpperCase().substring(0, 1) + name.substring(1);
	}

	private Object decodeLeaf(TTLVInputStream tin, int type, TTLVTag.TagValues tag)
			throws ClassNotFoundException, NoSuchMethodException, IOException, InstantiationException,
			IllegalAccessException, InvocationTargetException {

		Class<?> leafClazz = classForTag(tag);
		Method m = null;

		// This handles AttributeValue tags
		if (tag == TTLVTag.TagValues.AttributeValue) {
			// Attribute values choose their setter by type, e.g. an enum constant named X gives
			// setXVal taking that type's native class.
			m = leafClazz.getMethod("set" + TTLVType.lookup(type).name() + "Val", classesByType.get(type));
		}

		// This handles all other tags, including Extension tags
		else {
			if (leafClazz == Extension.class) {
				// readValue must be non-null here; a type code outside its switch would make
				// toString throw.
				Object o = readValue(tin);
				return new Extension(tin.getTag(), o.toString());
			}

			m = leafClazz.getMethod(tag.getSetterMethod(), classesByType.get(type));
		}

		Object[] arglist = new Object[1];
		arglist[0] = readValue(tin);

		Object leafObject = leafClazz.newInstance();
		m.invoke(leafObject, arglist);

		return leafObject;
	}

	private Object readValue(TTLVInputStream tin) throws IOException {

		// Only the listed leaf types are read; any other type code, including a structure, returns
		// null without consuming the value.
		switch (tin.getType()) {

		case 0x02:
			return new Integer(tin.readKMIPInteger());

		case 0x03:
			return new Long(tin.readKMIPLong());

		case 0x05:
			return new Integer((int) tin.readKMIPEnumeration());

		case 0x06:
			return tin.readKMIPBoolean();

		case 0x07:
			return tin.readKMIPTextString();

		case 0x04:
		case 0x08:
			return tin.readKMIPByteString();

		case 0x09:
			return tin.readKMIPDateTime();

		case 0x0A:
			return tin.readKMIPInterval();

		}

		return null;
	}

	/**
	 * Null tag means an unknown or extension tag. BatchItem depends on requestMode, and
	 * RequestPayload decodes as ResponsePayload unless requestMode is set.
	 */
	private Class<?> classForTag(TTLVTag.TagValues tag) throws ClassNotFoundException {
		if (tag == null) {
			return Extension.class;
		}

		// determine if Response or Request for top level batch item
		if (tag == TTLVTag.TagValues.BatchItem) {
			if (requestMode) {
				return Class.forName("com.dalberex.internal.kmip.api.RequestBatchItem");
			} else {
				return Class.forName("com.dalberex.internal.kmip.api.ResponseBatchItem");
			}
		}

		// determine if Response or Request for top level response payload
		if (tag == TTLVTag.TagValues.RequestPayload && !requestMode) {
			return Class.forName("com.dalberex.internal.kmip.api.ResponsePayload");
		}

		return Class.forName(tag.getClazz().getName());
	}

	private static String padding(int pad) {
		return "                                                                                            "
				.substring(0, pad);
	}

	public static byte[] toByteArray(String stream) throws DecoderException {
		char[] chars = stream.toCharArray();

		return Hex.decodeHex(chars);
	}

	/**
	 * Always logs at debug level and also writes to stderr when debugEnabled.
	 */
	private void logDebug(String s) {
		logger.debug(padding(indent) + s);
		if (debugEnabled) {
			System.err.println(padding(indent) + s);
		}
	}

}
