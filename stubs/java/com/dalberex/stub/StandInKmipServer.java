/*
 * STAND-IN, not a real key-management server: a small working KMIP 1.x server for the tests. It
 * listens on loopback over TLS (StandInPki's server certificate; a client certificate is asked
 * for, not required), reads and writes TTLV with its own code below (not the library's codec, so
 * each checks the other), keeps managed objects and their attributes in memory, generates keys
 * with the JDK and signs certificate requests with StandInPki's CA (BouncyCastle).
 *
 * Served: Create, Create Key Pair, Register, Locate, Get, Get Attributes, Get Attribute List,
 * Add Attribute, Modify Attribute, Delete Attribute, Activate, Revoke, Destroy, Query, Certify and
 * Re-certify. Every request message gets exactly one response message, in one write; a malformed
 * message closes the connection (the cause goes to stderr).
 *
 * Wire details the client leaves open, picked here:
 * - Response header: the request's Protocol Version (1.1 if none), Time Stamp, Batch Count.
 *   Each response item: Operation, the request's Unique Batch Item ID bytes verbatim (only if one
 *   was sent), Result Status, on failure Result Reason and Result Message, and always a Response
 *   Payload (empty on failure).
 * - Items run in order. Every item is run whatever the Batch Error Continuation Option says; an
 *   item that needs the ID placeholder fails (Item Not Found) when no earlier item set it. The
 *   placeholder is set by a Locate that finds exactly one object, and by Create, Create Key Pair
 *   (the private key), Register, Certify and Re-certify.
 * - Names are unique: an object cannot take a Name another object has.
 * - Destroy removes the object and all its attributes (Locate no longer finds it); an Active
 *   object cannot be destroyed (revoke it first).
 * - Revoke: Key Compromise and CA Compromise make the object Compromised, other reasons
 *   Deactivated. A Revocation Message is taken inside or beside the Revocation Reason.
 * - Attribute values are compared by content; structure members in any order (a Name may carry
 *   its Name Type before its Name Value). Attribute Index 0 is omitted in responses.
 * - Add Attribute takes one or more Attributes; Delete Attribute takes Attribute Name and
 *   Attribute Index, or a whole Attribute. Modify and Delete fail if the instance is absent.
 * - A Template-Attribute may hold Name structures naming registered Templates; their attributes
 *   (but Name and Initial Date) are applied first. A registered Template is named by its Name
 *   attributes (in the Template-Attribute or in the Template itself).
 * - Create makes a Raw key of random bytes. Create Key Pair makes RSA, DSA or EC (ECDSA) pairs
 *   with the JDK: the private key in PKCS#8, the public key in X.509 (SubjectPublicKeyInfo)
 *   format; the response payload has Private and Public Key Unique Identifier, and each half gets a
 *   Link to the other.
 * - Certify and Re-certify take PKCS#10 (DER) and PEM requests (armor lines optional, any
 *   whitespace; the Base64 body is decoded). The new X.509 certificate has the request's subject
 *   and key, is signed by the CA with SHA256withRSA, valid from now (plus the Offset, if given)
 *   for a year. Certificates get Cryptographic Algorithm and Length from their public key.
 * - Query: Operations and Objects list what is served; Server Information answers Vendor
 *   Identification and a Server Information structure holding one text item with the extension
 *   tag 0x540001; function 0x00800000 answers Vendor Identification; others are ignored.
 */
package com.dalberex.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import javax.net.ssl.SSLServerSocket;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/**
 * Each accepted connection runs serve, which reads one length-prefixed TTLV message at a time,
 * decodes it with read, answers it through handle and run while holding the lock on objects, and
 * sends back what write encodes. All connections share the objects map and the nextUid counter.
 * handle keeps one ID placeholder per message, and run updates it item by item, so a later batch
 * item can act on an object that an earlier item in the same message created or located.
 */
public final class StandInKmipServer extends StandInListener
{
	// TTLV item types
	static final int STRUCT = 1, INT = 2, LONG = 3, BIGINT = 4, ENUM = 5, BOOL = 6, TEXT = 7, BYTES = 8, DATE = 9,
			INTERVAL = 10;

	// Tags (KMIP 1.x)
	static final int ATTRIBUTE = 0x420008, ATTR_INDEX = 0x420009, ATTR_NAME = 0x42000A,
			ATTR_VALUE = 0x42000B, BATCH_COUNT = 0x42000D, BATCH_ITEM = 0x42000F, CERTIFICATE = 0x420013,
			CERT_REQUEST = 0x420018, CERT_REQUEST_TYPE = 0x420019, CERT_TYPE = 0x42001D, CERT_VALUE = 0x42001E,
			COMMON_TA = 0x42001F, COMPROMISE_DATE = 0x420021, CRYPTO_ALG = 0x420028, CRYPTO_LEN = 0x42002A,
			KEY_BLOCK = 0x420040, KEY_FORMAT = 0x420042, KEY_MATERIAL = 0x420043, KEY_VALUE = 0x420045,
			LINK_TYPE = 0x42004B, LINKED_ID = 0x42004C, NAME = 0x420053, NAME_VALUE = 0x420055,
			OBJECT_TYPE = 0x420057, OFFSET = 0x420058, OPERATION = 0x42005C, PRIVATE_KEY = 0x420064,
			PRIVATE_TA = 0x420065, PRIVATE_UID = 0x420066, PROTOCOL_VERSION = 0x420069, VERSION_MAJOR = 0x42006A,
			VERSION_MINOR = 0x42006B, PUBLIC_KEY = 0x42006D, PUBLIC_TA = 0x42006E, PUBLIC_UID = 0x42006F,
			QUERY_FUNCTION = 0x420074, REQUEST_HEADER = 0x420077, REQUEST_MESSAGE = 0x420078,
			REQUEST_PAYLOAD = 0x420079, RESPONSE_HEADER = 0x42007A, RESPONSE_MESSAGE = 0x42007B,
			RESPONSE_PAYLOAD = 0x42007C, RESULT_MESSAGE = 0x42007D, RESULT_REASON = 0x42007E,
			RESULT_STATUS = 0x42007F, REVOCATION_MESSAGE = 0x420080, REVOCATION_REASON = 0x420081,
			REVOCATION_CODE = 0x420082, SECRET_DATA = 0x420085, SERVER_INFORMATION = 0x420088,
			SYMMETRIC_KEY = 0x42008F, TEMPLATE = 0x420090, TEMPLATE_ATTRIBUTE = 0x420091, TIME_STAMP = 0x420092,
			BATCH_ITEM_ID = 0x420093, UNIQUE_ID = 0x420094, VENDOR_ID = 0x42009D;

	// Operations
	static final int CREATE = 1, CREATE_KEY_PAIR = 2, REGISTER = 3, CERTIFY = 6, RECERTIFY = 7, LOCATE = 8, GET = 0xA,
			GET_ATTRIBUTES = 0xB, GET_ATTRIBUTE_LIST = 0xC, ADD_ATTRIBUTE = 0xD, MODIFY_ATTRIBUTE = 0xE,
			DELETE_ATTRIBUTE = 0xF, ACTIVATE = 0x12, REVOKE = 0x13, DESTROY = 0x14, QUERY = 0x18;
	static final int[] SERVED = {CREATE, CREATE_KEY_PAIR, REGISTER, CERTIFY, RECERTIFY, LOCATE, GET, GET_ATTRIBUTES,
			GET_ATTRIBUTE_LIST, ADD_ATTRIBUTE, MODIFY_ATTRIBUTE, DELETE_ATTRIBUTE, ACTIVATE, REVOKE, DESTROY, QUERY};

	// Object types
	static final int OT_CERTIFICATE = 1, OT_SYMMETRIC = 2, OT_PUBLIC = 3, OT_PRIVATE = 4, OT_TEMPLATE = 6, OT_SECRET = 7;
	static final int[] OBJECT_TAGS = {0, CERTIFICATE, SYMMETRIC_KEY, PUBLIC_KEY, PRIVATE_KEY, 0, TEMPLATE, SECRET_DATA};

	// Result reasons
	static final int ITEM_NOT_FOUND = 1, OPERATION_NOT_SUPPORTED = 5, MISSING_DATA = 6, INVALID_FIELD = 7,
			FEATURE_NOT_SUPPORTED = 8, CRYPTOGRAPHIC_FAILURE = 0xA, PERMISSION_DENIED = 0xC, GENERAL_FAILURE = 0x100;

	// States
	static final int PRE_ACTIVE = 1, ACTIVE = 2, DEACTIVATED = 3, COMPROMISED = 4;

	// Attribute names the server keeps itself
	static final String A_UID = "Unique Identifier", A_NAME = "Name", A_TYPE = "Object Type",
			A_ALG = "Cryptographic Algorithm", A_LEN = "Cryptographic Length", A_STATE = "State",
			A_INITIAL = "Initial Date", A_LINK = "Link";
	static final Set<String> SERVER_SET = Set.of(A_UID, A_TYPE, A_STATE, A_INITIAL, "Activation Date",
			"Deactivation Date", "Compromise Date", "Compromise Occurrence Date", "Revocation Reason");

	/** One TTLV item: a leaf with a value (Integer, Long, BigInteger, Boolean, String, byte[]) or a structure. */
	static final class T
	{
		final int tag;
		final int type;
		final Object value;
		final List<T> kids = new ArrayList<>();

		T(int tag, int type, Object value)
		{
			this.tag = tag;
			this.type = type;
			this.value = value;
		}

		static T struct(int tag, T... kids)
		{
			T t = new T(tag, STRUCT, null);
			t.kids.addAll(Arrays.asList(kids));
			return t;
		}

		T add(T kid)
		{
			kids.add(kid);
			return this;
		}

		T first(int tag)
		{
			for (T k : kids)
			{
				if (k.tag == tag)
				{
					return k;
				}
			}
			return null;
		}

		List<T> all(int tag)
		{
			List<T> l = new ArrayList<>();
			for (T k : kids)
			{
				if (k.tag == tag)
				{
					l.add(k);
				}
			}
			return l;
		}

		int intOf(int tag, int dflt)
		{
			T k = first(tag);
			return k == null ? dflt : ((Number) k.value).intValue();
		}

		String textOf(int tag)
		{
			T k = first(tag);
			return k == null ? null : (String) k.value;
		}

		/** Content key: type, tag and value; a structure's members sorted, so their order does not count. */
		String canon()
		{
			if (type != STRUCT)
			{
				Object v = value instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) value) : value;
				return type + ":" + v;
			}
			List<String> l = new ArrayList<>();
			for (T k : kids)
			{
				l.add(Integer.toHexString(k.tag) + "=" + k.canon());
			}
			Collections.sort(l);
			return l.toString();
		}

		T withTag(int newTag)
		{
			T t = new T(newTag, type, value);
			t.kids.addAll(kids);
			return t;
		}
	}

	/** Failure of one batch item. */
	static final class Fail extends Exception
	{
		final int reason;

		Fail(int reason, String message)
		{
			super(message);
			this.reason = reason;
		}
	}

	/** One attribute instance of an object. */
	static final class Attr
	{
		final String name;
		T value;

		Attr(String name, T value)
		{
			this.name = name;
			this.value = value;
		}
	}

	/** A managed object: type, content (the object structure) and attribute instances in order. */
	static final class Obj
	{
		final String uid;
		final int type;
		T content;
		final List<Attr> attrs = new ArrayList<>();

		Obj(String uid, int type, T content)
		{
			this.uid = uid;
			this.type = type;
			this.content = content;
		}

		List<T> values(String name)
		{
			List<T> l = new ArrayList<>();
			for (Attr a : attrs)
			{
				if (a.name.equals(name))
				{
					l.add(a.value);
				}
			}
			return l;
		}

		T value(String name)
		{
			List<T> l = values(name);
			return l.isEmpty() ? null : l.get(0);
		}

		void set(String name, T value)
		{
			attrs.removeIf(a -> a.name.equals(name));
			attrs.add(new Attr(name, value));
		}

		int state()
		{
			return ((Number) value(A_STATE).value).intValue();
		}
	}

	private final Map<String, Obj> objects = new LinkedHashMap<>();
	private final AtomicLong nextUid = new AtomicLong(1);
	private final SecureRandom random = new SecureRandom();

	private StandInKmipServer(int port) throws IOException
	{
		super(StandInPki.get().serverContext().getServerSocketFactory()
				.createServerSocket(port, 50, InetAddress.getByName("127.0.0.1")));
		((SSLServerSocket) listener).setWantClientAuth(true);
		startAccepting("stand-in-kmip-accept");
	}

	/** Starts a server on 127.0.0.1 on a free port, with its own threads. */
	public static StandInKmipServer start() throws IOException
	{
		return new StandInKmipServer(0);
	}

	/**
	 * By hand: args [port] [XML port] (default 5696; with an XML port, StandInKeyServer over TLS there
	 * too, in this process, so that one client key store serves both); runs until killed.
	 */
	public static void main(String[] args) throws IOException, InterruptedException
	{
		StandInKmipServer server = new StandInKmipServer(args.length > 0 ? Integer.parseInt(args[0]) : 5696);
		System.out.println("stand-in KMIP server on 127.0.0.1:" + server.getPort() + " (TLS), client key store "
				+ StandInPki.get().clientKeyStorePath() + " password " + StandInPki.get().clientKeyStorePassword());
		if (args.length > 1)
		{
			StandInKeyServer.main(new String[] {args[1], "tls"});
		}
		Thread.currentThread().join();
	}

	@Override
	void serve(Socket s)
	{
		try
		{
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true)
			{
				byte[] head = new byte[8];
				try
				{
					in.readFully(head);
				}
				catch (EOFException e)
				{
					return;
				}
				int len = ByteBuffer.wrap(head, 4, 4).getInt();
				if (len < 0 || len > (1 << 24))
				{
					throw new IOException("bad message length " + len);
				}
				byte[] msg = Arrays.copyOf(head, 8 + len);
				in.readFully(msg, 8, len);
				List<T> items = read(msg, 0, msg.length);
				if (items.size() != 1 || items.get(0).tag != REQUEST_MESSAGE || items.get(0).type != STRUCT)
				{
					throw new IOException("not a Request Message");
				}
				byte[] reply;
				synchronized (objects)
				{
					reply = write(handle(items.get(0)));
				}
				out.write(reply);
				out.flush();
			}
		}
		catch (IOException | RuntimeException e)
		{
			// a client that closes without a handshake or mid-read is no news; a bad message is
			if (!listener.isClosed() && !(e instanceof javax.net.ssl.SSLException || e instanceof java.net.SocketException))
			{
				System.err.println("stand-in KMIP server: connection dropped: " + e);
			}
		}
	}

	// ---------------------------------------------------------------- TTLV

	/** Reads the items in buf[from, to); strict on lengths and padding. */
	static List<T> read(byte[] buf, int from, int to) throws IOException
	{
		List<T> items = new ArrayList<>();
		ByteBuffer b = ByteBuffer.wrap(buf, from, to - from);
		while (b.position() < to)
		{
			if (to - b.position() < 8)
			{
				throw new IOException("truncated TTLV header");
			}
			int tag = ((b.get() & 0xFF) << 16) | ((b.get() & 0xFF) << 8) | (b.get() & 0xFF);
			int type = b.get() & 0xFF;
			int len = b.getInt();
			int padded = (len + 7) & ~7;
			int start = b.position();
			if (len < 0 || start + padded > to)
			{
				throw new IOException("TTLV item 0x" + Integer.toHexString(tag) + " overruns its container");
			}
			int fixed = type == INT || type == ENUM || type == INTERVAL ? 4
					: type == LONG || type == BOOL || type == DATE ? 8 : -1;
			if (fixed > 0 && len != fixed)
			{
				throw new IOException("TTLV item 0x" + Integer.toHexString(tag) + " of type " + type + " has length " + len);
			}
			Object v;
			switch (type)
			{
				case STRUCT:
					if (len != padded)
					{
						throw new IOException("structure 0x" + Integer.toHexString(tag) + " length not a multiple of 8");
					}
					T st = new T(tag, STRUCT, null);
					st.kids.addAll(read(buf, start, start + len));
					items.add(st);
					b.position(start + len);
					continue;
				case INT:
				case ENUM:
				case INTERVAL:
					v = b.getInt();
					break;
				case LONG:
				case DATE:
					v = b.getLong();
					break;
				case BOOL:
					v = b.getLong() != 0;
					break;
				case TEXT:
					v = new String(buf, start, len, StandardCharsets.UTF_8);
					break;
				case BYTES:
				case BIGINT:
					v = Arrays.copyOfRange(buf, start, start + len);
					break;
				default:
					throw new IOException("unknown TTLV type " + type);
			}
			for (int i = start + len; i < start + padded; i++)
			{
				if (buf[i] != 0)
				{
					throw new IOException("non-zero padding after 0x" + Integer.toHexString(tag));
				}
			}
			b.position(start + padded);
			items.add(new T(tag, type, v));
		}
		return items;
	}

	static byte[] write(T t)
	{
		byte[] body;
		switch (t.type)
		{
			case STRUCT:
				ByteArrayOutputStream o = new ByteArrayOutputStream();
				for (T k : t.kids)
				{
					o.writeBytes(write(k));
				}
				body = o.toByteArray();
				break;
			case INT:
			case ENUM:
			case INTERVAL:
				body = ByteBuffer.allocate(4).putInt(((Number) t.value).intValue()).array();
				break;
			case LONG:
			case DATE:
				body = ByteBuffer.allocate(8).putLong(((Number) t.value).longValue()).array();
				break;
			case BOOL:
				body = ByteBuffer.allocate(8).putLong((Boolean) t.value ? 1 : 0).array();
				break;
			case TEXT:
				body = ((String) t.value).getBytes(StandardCharsets.UTF_8);
				break;
			default:
				body = (byte[]) t.value;
		}
		ByteBuffer b = ByteBuffer.allocate(8 + ((body.length + 7) & ~7));
		b.put((byte) (t.tag >> 16)).put((byte) (t.tag >> 8)).put((byte) t.tag).put((byte) t.type).putInt(body.length).put(body);
		return b.array();
	}

	static T text(int tag, String s)
	{
		return new T(tag, TEXT, s);
	}

	static T enumeration(int tag, int v)
	{
		return new T(tag, ENUM, v);
	}

	static T integer(int tag, int v)
	{
		return new T(tag, INT, v);
	}

	static T now(int tag)
	{
		return new T(tag, DATE, System.currentTimeMillis() / 1000);
	}

	static T attribute(String name, int index, T value)
	{
		T a = T.struct(ATTRIBUTE, text(ATTR_NAME, name));
		if (index > 0)
		{
			a.add(integer(ATTR_INDEX, index));
		}
		return a.add(value.withTag(ATTR_VALUE));
	}

	// ---------------------------------------------------------------- messages

	private T handle(T request)
	{
		// Only the Protocol Version is read from the request header. Authentication, Maximum
		// Response Size and the Asynchronous Indicator are never looked at, so every client is
		// served and no response is checked against a size limit. A KMIP server can instead refuse
		// a request whose response would exceed Maximum Response Size.
		T header = request.first(REQUEST_HEADER);
		T version = header == null ? null : header.first(PROTOCOL_VERSION);
		if (version == null)
		{
			version = T.struct(PROTOCOL_VERSION, integer(VERSION_MAJOR, 1), integer(VERSION_MINOR, 1));
		}
		List<T> items = request.all(BATCH_ITEM);
		T response = T.struct(RESPONSE_MESSAGE,
				T.struct(RESPONSE_HEADER, version, now(TIME_STAMP), integer(BATCH_COUNT, items.size())));
		String[] placeholder = {null};
		for (T item : items)
		{
			T op = item.first(OPERATION);
			T out = T.struct(BATCH_ITEM, op);
			T id = item.first(BATCH_ITEM_ID);
			if (id != null)
			{
				out.add(id);
			}
			T payload = new T(RESPONSE_PAYLOAD, STRUCT, null);
			try
			{
				T in = item.first(REQUEST_PAYLOAD);
				run(op == null ? 0 : ((Number) op.value).intValue(), in == null ? new T(REQUEST_PAYLOAD, STRUCT, null) : in,
						payload, placeholder);
				out.add(enumeration(RESULT_STATUS, 0));
			}
			catch (Fail f)
			{
				payload.kids.clear();
				out.add(enumeration(RESULT_STATUS, 1)).add(enumeration(RESULT_REASON, f.reason))
						.add(text(RESULT_MESSAGE, f.getMessage()));
			}
			catch (RuntimeException | java.security.GeneralSecurityException e)
			{
				payload.kids.clear();
				out.add(enumeration(RESULT_STATUS, 1)).add(enumeration(RESULT_REASON, GENERAL_FAILURE))
						.add(text(RESULT_MESSAGE, "stand-in failure: " + e));
			}
			response.add(out.add(payload));
		}
		return response;
	}

	private void run(int op, T in, T out, String[] placeholder) throws Fail, java.security.GeneralSecurityException
	{
		switch (op)
		{
			case CREATE:
				placeholder[0] = create(in, out);
				break;
			case CREATE_KEY_PAIR:
				placeholder[0] = createKeyPair(in, out);
				break;
			case REGISTER:
				placeholder[0] = register(in, out);
				break;
			case CERTIFY:
			case RECERTIFY:
				placeholder[0] = certify(target(in, placeholder), in, out, op == RECERTIFY);
				break;
			case LOCATE:
				List<String> found = locate(in);
				placeholder[0] = found.size() == 1 ? found.get(0) : null;
				for (String uid : found)
				{
					out.add(text(UNIQUE_ID, uid));
				}
				break;
			case GET:
				get(target(in, placeholder), in, out);
				break;
			case GET_ATTRIBUTES:
				getAttributes(target(in, placeholder), in, out);
				break;
			case GET_ATTRIBUTE_LIST:
				Obj o = target(in, placeholder);
				out.add(text(UNIQUE_ID, o.uid));
				Set<String> names = new LinkedHashSet<>();
				for (Attr a : o.attrs)
				{
					names.add(a.name);
				}
				for (String n : names)
				{
					out.add(text(ATTR_NAME, n));
				}
				break;
			case ADD_ATTRIBUTE:
			case MODIFY_ATTRIBUTE:
			case DELETE_ATTRIBUTE:
				changeAttributes(op, target(in, placeholder), in, out);
				break;
			case ACTIVATE:
				Obj a = target(in, placeholder);
				if (a.state() != PRE_ACTIVE)
				{
					throw new Fail(PERMISSION_DENIED, "object " + a.uid + " is not Pre-Active");
				}
				a.set(A_STATE, enumeration(0, ACTIVE));
				a.set("Activation Date", now(0));
				out.add(text(UNIQUE_ID, a.uid));
				break;
			case REVOKE:
				revoke(target(in, placeholder), in, out);
				break;
			case DESTROY:
				Obj d = target(in, placeholder);
				if (d.state() == ACTIVE)
				{
					throw new Fail(PERMISSION_DENIED, "object " + d.uid + " is Active: revoke it first");
				}
				objects.remove(d.uid);
				out.add(text(UNIQUE_ID, d.uid));
				break;
			case QUERY:
				query(in, out);
				break;
			default:
				throw new Fail(OPERATION_NOT_SUPPORTED, "operation " + op + " is not served by the stand-in");
		}
	}

	/** The object named by the payload's Unique Identifier, else by the ID placeholder. */
	private Obj target(T in, String[] placeholder) throws Fail
	{
		String uid = in.textOf(UNIQUE_ID);
		if (uid == null)
		{
			uid = placeholder[0];
		}
		if (uid == null)
		{
			throw new Fail(ITEM_NOT_FOUND, "no Unique Identifier given and no ID placeholder set");
		}
		Obj o = objects.get(uid);
		if (o == null)
		{
			throw new Fail(ITEM_NOT_FOUND, "no object with Unique Identifier " + uid);
		}
		return o;
	}

	// ---------------------------------------------------------------- objects and attributes

	private Obj newObject(int type, T content)
	{
		Obj o = new Obj(Long.toString(nextUid.getAndIncrement()), type, content);
		o.set(A_UID, text(0, o.uid));
		o.set(A_TYPE, enumeration(0, type));
		o.set(A_STATE, enumeration(0, PRE_ACTIVE));
		o.set(A_INITIAL, now(0));
		return o;
	}

	/** Applies a Template-Attribute: the templates it names first (but their Name and Initial Date), then its Attributes. */
	private void apply(Obj o, T templateAttribute) throws Fail
	{
		if (templateAttribute == null)
		{
			return;
		}
		for (T ref : templateAttribute.all(NAME))
		{
			for (T a : byName(ref.textOf(NAME_VALUE), OT_TEMPLATE).content.all(ATTRIBUTE))
			{
				if (!A_NAME.equals(a.textOf(ATTR_NAME)) && !A_INITIAL.equals(a.textOf(ATTR_NAME)))
				{
					addAttribute(o, a);
				}
			}
		}
		for (T a : templateAttribute.all(ATTRIBUTE))
		{
			addAttribute(o, a);
		}
	}

	private Obj byName(String name, int type) throws Fail
	{
		for (Obj o : objects.values())
		{
			for (T n : o.values(A_NAME))
			{
				if (name != null && name.equals(n.textOf(NAME_VALUE)) && (type == 0 || o.type == type))
				{
					return o;
				}
			}
		}
		throw new Fail(ITEM_NOT_FOUND, "no object named " + name);
	}

	/** Adds one attribute instance and returns its index; server-set attributes only replace. */
	private int addAttribute(Obj o, T attribute) throws Fail
	{
		String name = attribute.textOf(ATTR_NAME);
		T value = attribute.first(ATTR_VALUE);
		if (name == null || value == null)
		{
			throw new Fail(MISSING_DATA, "Attribute without Attribute Name or Attribute Value");
		}
		checkName(o, name, value);
		if (SERVER_SET.contains(name) || name.equals(A_ALG) || name.equals(A_LEN))
		{
			o.set(name, value);
			return 0;
		}
		int index = o.values(name).size();
		o.attrs.add(new Attr(name, value));
		return index;
	}

	private void checkName(Obj o, String name, T value) throws Fail
	{
		if (!name.equals(A_NAME) || value == null)
		{
			return;
		}
		String wanted = value.textOf(NAME_VALUE);
		for (Obj other : objects.values())
		{
			if (other != o)
			{
				for (T n : other.values(A_NAME))
				{
					if (wanted != null && wanted.equals(n.textOf(NAME_VALUE)))
					{
						throw new Fail(INVALID_FIELD, "name " + wanted + " is already used by object " + other.uid);
					}
				}
			}
		}
	}

	private void changeAttributes(int op, Obj o, T in, T out) throws Fail
	{
		out.add(text(UNIQUE_ID, o.uid));
		if (op == ADD_ATTRIBUTE)
		{
			for (T a : in.all(ATTRIBUTE))
			{
				int index = addAttribute(o, a);
				out.add(attribute(a.textOf(ATTR_NAME), index, a.first(ATTR_VALUE)));
			}
			return;
		}
		T a = in.first(ATTRIBUTE);
		String name = a != null ? a.textOf(ATTR_NAME) : in.textOf(ATTR_NAME);
		int index = a != null ? a.intOf(ATTR_INDEX, 0) : in.intOf(ATTR_INDEX, 0);
		if (name == null || SERVER_SET.contains(name))
		{
			throw new Fail(PERMISSION_DENIED, "attribute " + name + " cannot be changed by the client");
		}
		int seen = 0;
		for (int i = 0; i < o.attrs.size(); i++)
		{
			Attr at = o.attrs.get(i);
			if (at.name.equals(name) && seen++ == index)
			{
				if (op == DELETE_ATTRIBUTE)
				{
					o.attrs.remove(i);
					out.add(attribute(name, index, at.value));
				}
				else
				{
					T value = a == null ? null : a.first(ATTR_VALUE);
					if (value == null)
					{
						throw new Fail(MISSING_DATA, "Modify Attribute without Attribute Value");
					}
					checkName(o, name, value);
					at.value = value;
					out.add(attribute(name, index, value));
				}
				return;
			}
		}
		throw new Fail(ITEM_NOT_FOUND, "object " + o.uid + " has no attribute " + name + " at index " + index);
	}

	// ---------------------------------------------------------------- operations

	private String create(T in, T out) throws Fail
	{
		if (in.intOf(OBJECT_TYPE, 0) != OT_SYMMETRIC)
		{
			throw new Fail(INVALID_FIELD, "Create makes symmetric keys only");
		}
		Obj o = newObject(OT_SYMMETRIC, null);
		apply(o, in.first(TEMPLATE_ATTRIBUTE));
		int[] algBits = algorithmAndLength(o);
		byte[] key = new byte[(algBits[1] + 7) / 8];
		random.nextBytes(key);
		o.content = T.struct(SYMMETRIC_KEY, keyBlock(1, key, algBits[0], algBits[1]));
		objects.put(o.uid, o);
		out.add(text(UNIQUE_ID, o.uid));
		return o.uid;
	}

	private static int[] algorithmAndLength(Obj o) throws Fail
	{
		T alg = o.value(A_ALG);
		T len = o.value(A_LEN);
		if (alg == null || len == null)
		{
			throw new Fail(MISSING_DATA, "Cryptographic Algorithm and Cryptographic Length are needed");
		}
		return new int[] {((Number) alg.value).intValue(), ((Number) len.value).intValue()};
	}

	static T keyBlock(int format, byte[] material, int alg, int bits)
	{
		return T.struct(KEY_BLOCK, enumeration(KEY_FORMAT, format), T.struct(KEY_VALUE, new T(KEY_MATERIAL, BYTES, material)),
				enumeration(CRYPTO_ALG, alg), integer(CRYPTO_LEN, bits));
	}

	private String createKeyPair(T in, T out) throws Fail, java.security.GeneralSecurityException
	{
		Obj priv = newObject(OT_PRIVATE, null);
		Obj pub = newObject(OT_PUBLIC, null);
		apply(priv, in.first(COMMON_TA));
		apply(priv, in.first(PRIVATE_TA));
		apply(pub, in.first(COMMON_TA));
		apply(pub, in.first(PUBLIC_TA));
		int[] algBits = algorithmAndLength(priv);
		String jdk = algBits[0] == 4 ? "RSA" : algBits[0] == 5 ? "DSA" : algBits[0] == 6 ? "EC" : null;
		if (jdk == null)
		{
			throw new Fail(FEATURE_NOT_SUPPORTED, "Create Key Pair for algorithm " + algBits[0] + " is not served");
		}
		objects.put(priv.uid, priv);
		try
		{
			checkName(pub, A_NAME, pub.value(A_NAME));
		}
		finally
		{
			objects.remove(priv.uid);
		}
		KeyPairGenerator g = KeyPairGenerator.getInstance(jdk);
		g.initialize(algBits[1], random);
		KeyPair pair = g.generateKeyPair();
		priv.content = T.struct(PRIVATE_KEY, keyBlock(4, pair.getPrivate().getEncoded(), algBits[0], algBits[1]));
		pub.content = T.struct(PUBLIC_KEY, keyBlock(5, pair.getPublic().getEncoded(), algBits[0], algBits[1]));
		priv.attrs.add(new Attr(A_LINK, T.struct(0, enumeration(LINK_TYPE, 0x102), text(LINKED_ID, pub.uid))));
		pub.attrs.add(new Attr(A_LINK, T.struct(0, enumeration(LINK_TYPE, 0x103), text(LINKED_ID, priv.uid))));
		objects.put(priv.uid, priv);
		objects.put(pub.uid, pub);
		out.add(text(PRIVATE_UID, priv.uid)).add(text(PUBLIC_UID, pub.uid));
		return priv.uid;
	}

	private String register(T in, T out) throws Fail
	{
		int type = in.intOf(OBJECT_TYPE, 0);
		int tag = type > 0 && type < OBJECT_TAGS.length ? OBJECT_TAGS[type] : 0;
		T content = tag == 0 ? null : in.first(tag);
		if (content == null)
		{
			throw new Fail(INVALID_FIELD, "Register of object type " + type + " without its object");
		}
		Obj o = newObject(type, content);
		T block = content.first(KEY_BLOCK);
		if (block != null && block.first(CRYPTO_ALG) != null)
		{
			o.set(A_ALG, block.first(CRYPTO_ALG).withTag(0));
			o.set(A_LEN, block.first(CRYPTO_LEN) != null ? block.first(CRYPTO_LEN).withTag(0)
					: integer(0, 8 * ((byte[]) block.first(KEY_VALUE).first(KEY_MATERIAL).value).length));
		}
		if (type == OT_CERTIFICATE)
		{
			certificateAttributes(o, parse((byte[]) content.first(CERT_VALUE).value));
		}
		if (type == OT_TEMPLATE)
		{
			for (T a : content.all(ATTRIBUTE))
			{
				if (A_NAME.equals(a.textOf(ATTR_NAME)))
				{
					addAttribute(o, a);
				}
			}
		}
		apply(o, in.first(TEMPLATE_ATTRIBUTE));
		objects.put(o.uid, o);
		out.add(text(UNIQUE_ID, o.uid));
		return o.uid;
	}

	/**
	 * Only the request's Attributes are matched. Maximum Items and Storage Status Mask are
	 * ignored, so every matching object is returned. A KMIP server returns no more identifiers
	 * than Maximum Items.
	 */
	private List<String> locate(T in)
	{
		List<String> found = new ArrayList<>();
		for (Obj o : objects.values())
		{
			boolean all = true;
			for (T want : in.all(ATTRIBUTE))
			{
				boolean any = false;
				String canon = want.first(ATTR_VALUE) == null ? null : want.first(ATTR_VALUE).withTag(0).canon();
				for (T have : o.values(want.textOf(ATTR_NAME)))
				{
					any |= canon == null || canon.equals(have.withTag(0).canon());
				}
				all &= any;
			}
			if (all)
			{
				found.add(o.uid);
			}
		}
		return found;
	}

	/**
	 * The stored key is never converted. A requested Key Format Type that differs from the stored
	 * one makes the item fail. Key Compression Type and Key Wrapping Specification are not read,
	 * so the key is always returned as stored. A KMIP server can return the key in a requested
	 * format that it supports, and can also wrap it.
	 */
	private void get(Obj o, T in, T out) throws Fail
	{
		T block = o.content.first(KEY_BLOCK);
		T format = in.first(KEY_FORMAT);
		if (format != null && (block == null || block.intOf(KEY_FORMAT, 0) != ((Number) format.value).intValue()))
		{
			throw new Fail(0x10, "the object is not held in Key Format Type " + format.value);
		}
		out.add(enumeration(OBJECT_TYPE, o.type)).add(text(UNIQUE_ID, o.uid)).add(o.content);
	}

	private void getAttributes(Obj o, T in, T out)
	{
		out.add(text(UNIQUE_ID, o.uid));
		List<T> names = in.all(ATTR_NAME);
		Map<String, Integer> indexes = new LinkedHashMap<>();
		for (Attr a : o.attrs)
		{
			String name = a.name;
			int index = indexes.merge(name, 1, Integer::sum) - 1;
			boolean wanted = names.isEmpty();
			for (T n : names)
			{
				wanted |= name.equals(n.value);
			}
			if (wanted)
			{
				out.add(attribute(name, index, a.value));
			}
		}
	}

	private void revoke(Obj o, T in, T out) throws Fail
	{
		T reason = in.first(REVOCATION_REASON);
		if (reason == null || reason.first(REVOCATION_CODE) == null)
		{
			throw new Fail(MISSING_DATA, "Revoke without Revocation Reason Code");
		}
		int code = reason.intOf(REVOCATION_CODE, 0);
		T record = T.struct(0, reason.first(REVOCATION_CODE));
		T message = reason.first(REVOCATION_MESSAGE) != null ? reason.first(REVOCATION_MESSAGE) : in.first(REVOCATION_MESSAGE);
		if (message != null)
		{
			record.add(message);
		}
		o.set("Revocation Reason", record);
		if (code == 2 || code == 3)
		{
			T when = in.first(COMPROMISE_DATE);
			o.set(A_STATE, enumeration(0, COMPROMISED));
			o.set("Compromise Date", now(0));
			if (when != null)
			{
				o.set("Compromise Occurrence Date", when.withTag(0));
			}
		}
		else
		{
			o.set(A_STATE, enumeration(0, DEACTIVATED));
			o.set("Deactivation Date", now(0));
		}
		out.add(text(UNIQUE_ID, o.uid));
	}

	private void query(T in, T out)
	{
		for (T f : in.all(QUERY_FUNCTION))
		{
			int function = ((Number) f.value).intValue();
			if (function == 1)
			{
				for (int op : SERVED)
				{
					out.add(enumeration(OPERATION, op));
				}
			}
			else if (function == 2)
			{
				for (int type : new int[] {OT_CERTIFICATE, OT_SYMMETRIC, OT_PUBLIC, OT_PRIVATE, OT_TEMPLATE, OT_SECRET})
				{
					out.add(enumeration(OBJECT_TYPE, type));
				}
			}
			else if (function == 3 || function == 0x00800000)
			{
				out.add(text(VENDOR_ID, "Stand-in KMIP server"));
				if (function == 3)
				{
					out.add(T.struct(SERVER_INFORMATION, text(0x540001, "in-memory stand-in, KMIP 1.1")));
				}
			}
		}
	}

	// ---------------------------------------------------------------- certificates

	private String certify(Obj target, T in, T out, boolean recertify) throws Fail, java.security.GeneralSecurityException
	{
		if (target.type != (recertify ? OT_CERTIFICATE : OT_PUBLIC))
		{
			throw new Fail(INVALID_FIELD, "object " + target.uid + " is not a " + (recertify ? "certificate" : "public key"));
		}
		T request = in.first(CERT_REQUEST);
		int type = in.intOf(CERT_REQUEST_TYPE, 0);
		if (request == null || (type != 2 && type != 3))
		{
			throw new Fail(FEATURE_NOT_SUPPORTED, "only PKCS#10 and PEM certificate requests are served");
		}
		byte[] der = (byte[]) request.value;
		if (type == 3)
		{
			String pem = new String(der, StandardCharsets.US_ASCII).replaceAll("-----[^-]*-----", "").replaceAll("\\s", "");
			der = Base64.getDecoder().decode(pem);
		}
		X509Certificate cert;
		try
		{
			JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(new PKCS10CertificationRequest(der));
			if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())))
			{
				throw new Fail(CRYPTOGRAPHIC_FAILURE, "the certificate request's signature does not verify");
			}
			StandInPki pki = StandInPki.get();
			long from = System.currentTimeMillis() + 1000L * in.intOf(OFFSET, 0);
			X509v3CertificateBuilder b = new X509v3CertificateBuilder(
					X500Name.getInstance(pki.caCertificate().getSubjectX500Principal().getEncoded()),
					new BigInteger(64, random), new Date(from), new Date(from + 365L * 24 * 3600 * 1000), csr.getSubject(),
					csr.getSubjectPublicKeyInfo());
			cert = new JcaX509CertificateConverter()
					.getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(pki.caKey())));
		}
		catch (IOException | IllegalArgumentException | org.bouncycastle.operator.OperatorCreationException
				| org.bouncycastle.pkcs.PKCSException e)
		{
			throw new Fail(INVALID_FIELD, "unusable certificate request: " + e.getMessage());
		}
		Obj o = newObject(OT_CERTIFICATE, T.struct(CERTIFICATE, enumeration(CERT_TYPE, 1), new T(CERT_VALUE, BYTES, cert.getEncoded())));
		certificateAttributes(o, cert);
		apply(o, in.first(TEMPLATE_ATTRIBUTE));
		objects.put(o.uid, o);
		out.add(text(UNIQUE_ID, o.uid));
		return o.uid;
	}

	private static X509Certificate parse(byte[] der) throws Fail
	{
		try
		{
			return (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
					.generateCertificate(new java.io.ByteArrayInputStream(der));
		}
		catch (java.security.cert.CertificateException e)
		{
			throw new Fail(INVALID_FIELD, "the Certificate Value is not an X.509 certificate: " + e.getMessage());
		}
	}

	private static void certificateAttributes(Obj o, X509Certificate cert)
	{
		PublicKey key = cert.getPublicKey();
		int alg = key instanceof RSAPublicKey ? 4 : key instanceof DSAPublicKey ? 5 : key instanceof ECPublicKey ? 6 : 0;
		int bits = key instanceof RSAPublicKey ? ((RSAPublicKey) key).getModulus().bitLength()
				: key instanceof DSAPublicKey ? ((DSAPublicKey) key).getParams().getP().bitLength()
						: key instanceof ECPublicKey ? ((ECPublicKey) key).getParams().getCurve().getField().getFieldSize() : 0;
		if (alg != 0)
		{
			o.set(A_ALG, enumeration(0, alg));
			o.set(A_LEN, integer(0, bits));
		}
	}
}
