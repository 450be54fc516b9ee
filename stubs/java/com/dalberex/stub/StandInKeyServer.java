/*
 * STAND-IN, not the real key-management server: a small working replacement that speaks the
 * server's XML protocol on loopback, keeps keys in memory and does the crypto for real with the
 * JDK and BouncyCastle. Tests start it in-process; the README says how to start it by hand.
 *
 * Wire forms that the client code leaves open, fixed here once (requests are as XMLRequest and
 * its siblings write them):
 *
 * Handshake. On accept the server sends
 *   <Banner><Version>1.0</Version><ServerName>stand-in</ServerName><ServerVersion>1.0.0-1</ServerVersion><ServerType>stand-in</ServerType></Banner>
 * The client sends a VersionRequest; the server answers with the highest offered version it
 * speaks (at most 1.9):
 *   <VersionResponse><ID>n</ID><Success>true</Success><Version>1.9</Version></VersionResponse>
 * Requests carry no per-request <Version>. Batches and one-shot units are always supported.
 * AuthRequest: <AuthResponse><ID>n</ID><Success>true</Success></AuthResponse>; a wrong user or
 * password: <AuthResponse><ID>n</ID><FatalError>201</FatalError><ErrorString>...</ErrorString></AuthResponse>.
 * A session without credentials sends no AuthRequest and is served too.
 *
 * Replies. Each request XxxRequest is answered by <XxxResponse><ID>n</ID><Success>true</Success>
 * ...</XxxResponse> (KeyVersionGen, KeyUsage, CSRCreate and CertificateSign likewise, with the
 * root names their processors look for). A failed request is answered with
 *   <XxxResponse><ID>n</ID><NonFatalError>code</NonFatalError><ErrorString>text</ErrorString></XxxResponse>
 * "Not found" is code 17 and its ErrorString holds the escaped text &lt;ErrorID&gt;17&lt;/ErrorID&gt;.
 *
 * Reply bodies:
 *   KeyInfo:  <KeySize>n</KeySize><Algorithm>AES</Algorithm>[<Versioned/>][<Exportable/>][<Deletable/>]
 *             <Permissions>(<Encrypt/>|<Decrypt/>|<Wrap/>|<Unwrap/>|<Sign/>|<SignV/>|<Verify/>|<Derive/>|<Agree/>|<UsePublic/>|<UsePrivate/>)*</Permissions>
 *             [<PolicyOwner/>]
 *             <KeyVersionList>(<KeyVersionInfo><KeyVersion>v</KeyVersion>[<KeyVersionState>Active|Restricted|Retired</KeyVersionState>]
 *               [<DefaultIV>hex</DefaultIV>]<Fingerprint>hex</Fingerprint></KeyVersionInfo>)*</KeyVersionList>
 *             <AllKeyVersions>n</AllKeyVersions><ActiveKeyVersions>n</ActiveKeyVersions>
 *             <RestrictedKeyVersions>n</RestrictedKeyVersions><RetiredKeyVersions>n</RetiredKeyVersions>
 *             <CustomAttributeList>(<CustomAttribute><Name>n</Name><Value>base64(v)</Value></CustomAttribute>)*</CustomAttributeList>
 *             <UsagePolicyList>(<UsagePolicy><Operation>ENCRYPT|DECRYPT|EXPORT</Operation><Limit>n</Limit></UsagePolicy>)*</UsagePolicyList>
 *             A key that is not versioned has one KeyVersionInfo with version 0 and no state.
 *   KeyQuery: <KeyList>(<Key><KeyName>name</KeyName><KeyType>Secret|Public|Private|Certificate</KeyType></Key>)*</KeyList>
 *   KeyUsage: <NumExport>n</NumExport><NumEncrypt>n</NumEncrypt><NumDecrypt>n</NumDecrypt>
 *   KeyVersionGen: <KeyVersion>v</KeyVersion>
 *   KeyCertificateExport and CAExport: <CertificateData>PEM</CertificateData>
 *   KeyExport: as KeyExportResponseProcessor reads it (KeyExportDataList; KeyVersion, KeyData, Fingerprint).
 * Request parts that the client writes through missing classes:
 *   KeyPermissions: <Permissions>\n(<Permission><Group>g</Group></Permission>\n)*</Permissions>\n
 *   KeyName.write(out, true), the clone's new name: <NewKeyName>name</NewKeyName>\n
 *
 * Crypto. <CryptoRequest>\n<ID>n</ID>\n then OperationList.write:
 *   <OperationList>\n
 *   ( <Operation>\n<Type>ENCRYPT|DECRYPT|WRAP|MAC|MACV|SIGN|SIGNV</Type>\n<KeyName>name</KeyName>\n
 *     [<KeyVersion>v</KeyVersion>\n] [<EncryptAll/>\n] <Algorithm>AES/CBC/PKCS5Padding</Algorithm>\n
 *     [<IV>hex</IV>\n] (for MACV and SIGNV: the expected MAC or signature) [<DBColumnID>..</DBColumnID>\n]
 *     [<TweakAlgorithm>a</TweakAlgorithm><TweakData>d</TweakData>] </Operation>\n | <Send/> )*
 *   </OperationList>\n
 * </CryptoRequest>\n is answered at once with <CryptoResponse><ID>n</ID><Success>true</Success></CryptoResponse>
 * (or the error form, after which the server closes the connection). A chain passes each
 * operation's output to the next; <Send/> sends the data as it stands, and the last operation's
 * output is sent unless the chain ends with <Send/>. MACV and SIGNV give one byte: 1 on a match, 0 otherwise.
 * Data units from the client are as the client writes them: <Data> or <DataSingle>, then
 * [<IV>hex</IV>\n] [<Message>text</Message>] (<Size>N</Size> N raw bytes)* </Data>\n or </DataSingle>\n.
 * The server answers every unit with (<Size>N</Size> N raw bytes)* and ends it with </Data>\n,
 * whichever tag the unit came in; the output of each input chunk is sent as soon as that chunk is
 * read. An error inside a unit replaces the rest of it with
 *   <FatalError>code</FatalError><ErrorString>text</ErrorString>
 * code 50: illegal block size, 51: bad padding, anything else a general error.
 * <Batch>\n opens a batch: every later unit reuses the operations (a unit's <IV> replaces the IV),
 * until </Batch>\n, which is not answered. Versioned keys: ciphertext and MACs carry the 3-byte
 * header 0x10, (v<<4)>>8, (v<<4)&0xFF; decrypt and MACV read the version from it.
 * RandGen: the reply header, then one unit with the random bytes.
 *
 * Where the above is silent (added by the server's author):
 *   Replies end with their root end tag; nothing follows them. KeyGen answers <KeyName>name</KeyName>
 *   (a generated name for <RandomKey/>). NonFatalError codes besides 17: 2 bad request (also an
 *   empty key name), 12 name exists, 14 not deletable, 15 not exportable.
 *   Versioned keys start at version 1; a key that is not versioned has only version 0.
 *   An RSA pair lives under the one name KeyGen gives: KeyExport sends its private half
 *   ("RSA PRIVATE KEY" PEM), PublicKeyExportRequest its public half ("PUBLIC KEY" PEM) in
 *   <PublicKeyExportResponse> with the KeyExportDataList body; KeyQuery lists it twice, as Public
 *   and as Private. KeyImport RSA data: PEM (private or public) or DER.
 *   Certificates: KeyExport sends the PEM, or with <Format>PKCS#12</Format> Base64 of a PKCS#12
 *   file (key and certificate) under the given password. The one CA is named StandInCA
 *   (StandInPki.CA_NAME); an unknown CAName is code 17. CSRCreate replies <CSRData>PEM</CSRData>,
 *   CertificateSign <CertificateData>PEM</CertificateData>.
 */
package com.dalberex.stub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLServerSocket;

import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public final class StandInKeyServer extends StandInListener implements StandInCryptoEngine.KeyLookup
{
	/** A request the server refuses: answered with NonFatalError code and ErrorString text. */
	static final class Refused extends Exception
	{
		final int code;

		Refused(int code, String text)
		{
			super(text);
			this.code = code;
		}
	}

	static final int NOT_FOUND = 17, EXISTS = 12, NOT_DELETABLE = 14, NOT_EXPORTABLE = 15, BAD_REQUEST = 2,
			AUTH_FAILED = 201;

	/** One version of a key: secret bytes, or an RSA pair whose private half may be absent. */
	static final class Version
	{
		final int number;
		String state = "Active";
		byte[] secret;
		PublicKey publicKey;
		PrivateKey privateKey;
		byte[] iv;

		Version(int number)
		{
			this.number = number;
		}
	}

	/** A named key, key pair or certificate in the store. */
	static final class Entry
	{
		String algorithm;
		int size;
		boolean exportable, deletable, versioned;
		X509Certificate certificate;
		final List<String> groups = new ArrayList<>();
		final Map<String, String> attributes = new LinkedHashMap<>(); // name -> Base64 value
		final Map<String, Integer> limits = new LinkedHashMap<>(); // ENCRYPT|DECRYPT|EXPORT -> limit
		final List<Version> versions = new ArrayList<>();
		int numExport, numEncrypt, numDecrypt;

		boolean secret()
		{
			return versions.get(0).secret != null;
		}

		Version version(int v)
		{
			for (Version x : versions)
			{
				if (x.number == v)
					return x;
			}
			return null;
		}

		Version current()
		{
			Version c = null;
			for (Version x : versions)
			{
				if (!versioned || "Active".equals(x.state))
					c = x;
			}
			return c;
		}
	}

	private static final Pattern SPLIT_USERS = Pattern.compile("\\s*,\\s*");
	private final Map<String, Entry> keys = new HashMap<>();
	private final Map<String, String> users = new HashMap<>();
	private final List<String> events = Collections.synchronizedList(new ArrayList<>());
	private final SecureRandom random = new SecureRandom();

	private StandInKeyServer(ServerSocket listener)
	{
		super(listener);
		for (String pair : SPLIT_USERS.split(System.getProperty("standin.users", "alice:alice-pw").trim()))
		{
			int colon = pair.indexOf(':');
			if (colon > 0)
				users.put(pair.substring(0, colon), pair.substring(colon + 1));
		}
	}

	/** Starts a server on 127.0.0.1 on a free port, plain TCP or TLS, with its own threads. */
	public static StandInKeyServer start(boolean tls) throws IOException
	{
		return start(0, tls);
	}

	static StandInKeyServer start(int port, boolean tls) throws IOException
	{
		ServerSocket ss;
		if (tls)
		{
			SSLServerSocket s = (SSLServerSocket) StandInPki.get().serverContext().getServerSocketFactory().createServerSocket();
			s.setWantClientAuth(true);
			ss = s;
		}
		else
		{
			ss = new ServerSocket();
		}
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		StandInKeyServer server = new StandInKeyServer(ss);
		server.startAccepting("stand-in-accept-" + ss.getLocalPort());
		return server;
	}

	/** The messages of the RecordEvent requests and the crypto data units received, in order. */
	public List<String> events()
	{
		synchronized (events)
		{
			return new ArrayList<>(events);
		}
	}

	/** A usage policy of a key, sent in its KeyInfo reply: operation ENCRYPT, DECRYPT or EXPORT. */
	public void setUsageLimit(String keyName, String operation, int limit)
	{
		synchronized (keys)
		{
			keys.get(keyName).limits.put(operation, limit);
		}
	}

	/** By hand: args [port] [tls]; users from -Dstandin.users. Runs until the process is stopped. */
	public static void main(String[] args) throws IOException, InterruptedException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
		boolean tls = args.length > 1 && args[1].matches("(?i)tls|ssl|true");
		StandInKeyServer server = start(port, tls);
		System.out.println("Stand-in key server on 127.0.0.1:" + server.getPort() + (tls ? " (TLS)" : " (TCP)"));
		if (tls)
		{
			StandInPki pki = StandInPki.get();
			System.out.println("Client key store " + pki.clientKeyStorePath() + ", password " + pki.clientKeyStorePassword()
					+ ", client alias " + pki.clientAlias());
		}
		Thread.currentThread().join();
	}

	@Override
	void serve(Socket s) throws IOException
	{
		PushbackInputStream in = new PushbackInputStream(new BufferedInputStream(s.getInputStream()), 256);
		OutputStream out = new BufferedOutputStream(s.getOutputStream());
		StandInCryptoEngine engine = new StandInCryptoEngine(this);
		send(out, "<Banner><Version>1.0</Version><ServerName>stand-in</ServerName><ServerVersion>1.0.0-1</ServerVersion>"
				+ "<ServerType>stand-in</ServerType></Banner>");
		out.flush();
		String request;
		while ((request = readRequest(in)) != null)
		{
			String root = request.substring(1, request.indexOf('>'));
			String id = text(request, "ID");
			if (root.equals("CryptoRequest"))
			{
				engine.serve(request, id, in, out);
			}
			else
			{
				String response = root.replaceFirst("Request$", "Response");
				try
				{
					String body = handle(root, request, out, engine, id, response);
					if (body != null)
						send(out, reply(response, id, "<Success>true</Success>" + body));
				}
				catch (Refused e)
				{
					String kind = e.code == AUTH_FAILED ? "FatalError" : "NonFatalError";
					String text = e.code == NOT_FOUND ? e.getMessage() + " <ErrorID>17</ErrorID>" : e.getMessage();
					send(out, reply(response, id, "<" + kind + ">" + e.code + "</" + kind + "><ErrorString>" + esc(text)
							+ "</ErrorString>"));
				}
				catch (GeneralSecurityException | IOException | RuntimeException e)
				{
					send(out, reply(response, id, "<NonFatalError>" + BAD_REQUEST + "</NonFatalError><ErrorString>"
							+ esc(String.valueOf(e)) + "</ErrorString>"));
				}
			}
			out.flush();
		}
	}

	/**
	 * Reads one request element, from its root start tag to its end tag, as ISO-8859-1 text so
	 * that raw bytes pass unchanged. Whitespace and a stray </Batch> before it are skipped.
	 * Returns null at the end of the stream.
	 */
	static String readRequest(PushbackInputStream in) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while (true)
		{
			do
			{
				c = in.read();
			}
			while (c == ' ' || c == '\n' || c == '\r' || c == '\t');
			if (c < 0)
				return null;
			if (c != '<')
				throw new IOException("Unexpected byte " + c + " before a request");
			b.reset();
			b.write(c);
			while ((c = in.read()) != '>')
			{
				if (c < 0)
					return null;
				b.write(c);
			}
			b.write(c);
			if (b.toByteArray()[1] != '/')
				break;
		}
		String start = b.toString(StandardCharsets.ISO_8859_1);
		byte[] end = ("</" + start.substring(1)).getBytes(StandardCharsets.ISO_8859_1);
		int matched = 0;
		while (matched < end.length)
		{
			if ((c = in.read()) < 0)
				return null;
			b.write(c);
			matched = c == end[matched] ? matched + 1 : (c == end[0] ? 1 : 0);
		}
		return b.toString(StandardCharsets.ISO_8859_1);
	}

	private static void send(OutputStream out, String xml) throws IOException
	{
		out.write(xml.getBytes(StandardCharsets.ISO_8859_1));
	}

	private static String reply(String root, String id, String body)
	{
		return "<" + root + ">" + (id == null ? "" : "<ID>" + id + "</ID>") + body + "</" + root + ">";
	}

	/** Serves one non-crypto request; returns the reply body after Success, or null when it replied itself. */
	private String handle(String root, String rq, OutputStream out, StandInCryptoEngine engine, String id, String response)
			throws Refused, GeneralSecurityException, IOException
	{
		switch (root)
		{
			case "VersionRequest":
				return "<Version>" + chooseVersion(rq) + "</Version>";
			case "AuthRequest":
				return authenticate(rq);
			case "RecordEventRequest":
				recordEvent(new String(Base64.getMimeDecoder().decode(text(rq, "Message")), StandardCharsets.UTF_8));
				return "";
			case "RandGenRequest":
				byte[] bytes = new byte[Integer.parseInt(text(rq, "Size").trim())];
				random.nextBytes(bytes);
				send(out, reply(response, id, "<Success>true</Success>"));
				engine.writeUnit(bytes, out);
				return null;
			case "CAExportRequest":
				ca(text(rq, "CAName"));
				return "<CertificateData>" + pem(StandInPki.get().caCertificate()) + "</CertificateData>";
			case "CertificateSignRequest":
				return signCsr(rq);
			default:
				synchronized (keys)
				{
					return keyRequest(root, rq);
				}
		}
	}

	private static String chooseVersion(String rq) throws Refused
	{
		String best = null;
		for (String v : texts(rq, "Version"))
		{
			v = v.trim();
			if (compareVersions(v, "1.9") <= 0 && (best == null || compareVersions(v, best) > 0))
				best = v;
		}
		if (best == null)
			throw new Refused(BAD_REQUEST, "No supported protocol version offered");
		return best;
	}

	private static int compareVersions(String a, String b)
	{
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++)
		{
			int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0)
				return d;
		}
		return 0;
	}

	private String authenticate(String rq) throws Refused
	{
		String user = text(rq, "User");
		String b64 = text(rq, "Base64Passwd");
		String password = b64 != null ? new String(Base64.getMimeDecoder().decode(b64), StandardCharsets.ISO_8859_1)
				: text(rq, "Passwd");
		if (user == null || password == null || !password.equals(users.get(user)))
			throw new Refused(AUTH_FAILED, "Authentication failed for user " + user);
		return "";
	}

	private String keyRequest(String root, String rq) throws Refused, GeneralSecurityException, IOException
	{
		if (root.equals("KeyQueryRequest"))
			return query();
		String name = text(rq, "KeyName");
		if (root.equals("KeyGenRequest") && rq.contains("<RandomKey/>"))
			name = "random-" + new BigInteger(64, random).toString(36);
		if (name == null || name.isEmpty())
			throw new Refused(BAD_REQUEST, "Key name is empty");
		switch (root)
		{
			case "KeyGenRequest":
				return generate(name, rq);
			case "KeyImportRequest":
				return importKey(name, rq);
			default:
				break;
		}
		Entry e = keys.get(name);
		if (e == null)
			throw new Refused(NOT_FOUND, "Key " + name + " does not exist.");
		switch (root)
		{
			case "KeyInfoRequest":
				return info(e, rq);
			case "KeyDelRequest":
				if (!e.deletable)
					throw new Refused(NOT_DELETABLE, "Key " + name + " is not deletable.");
				keys.remove(name);
				return "";
			case "KeyExportRequest":
				return rq.contains("<WrapPublicKey>") ? wrap(e, rq) : export(e, rq, false);
			case "PublicKeyExportRequest":
				return export(e, rq, true);
			case "KeyCertificateExportRequest":
				if (e.certificate == null)
					throw new Refused(NOT_FOUND, "Key " + name + " is not a certificate.");
				return "<CertificateData>" + pem(e.certificate) + "</CertificateData>";
			case "KeyCloneRequest":
				return cloneKey(e, text(rq, "NewKeyName"));
			case "KeyModifyRequest":
				if (rq.contains("<DeleteAllCustomAttributes/>"))
					e.attributes.clear();
				String del = text(rq, "DeleteCustomAttribute");
				if (del != null)
					e.attributes.keySet().removeAll(texts(del, "Name"));
				readAttributes(rq, e);
				return "";
			case "KeyVersionGenRequest":
				if (!e.versioned)
					throw new Refused(BAD_REQUEST, "Key " + name + " is not versioned.");
				Version v = newVersion(e, e.versions.get(e.versions.size() - 1).number + 1);
				return "<KeyVersion>" + v.number + "</KeyVersion>";
			case "KeyVersionModifyRequest":
				Version m = e.versioned ? e.version(Integer.parseInt(text(rq, "KeyVersion").trim())) : null;
				String state = text(rq, "KeyVersionState");
				if (m == null)
					throw new Refused(NOT_FOUND, "Key " + name + " has no such version.");
				if (!state.matches("Active|Restricted|Retired"))
					throw new Refused(BAD_REQUEST, "Invalid key version state " + state);
				m.state = state;
				return "";
			case "KeyUsageRequest":
				return "<NumExport>" + e.numExport + "</NumExport><NumEncrypt>" + e.numEncrypt + "</NumEncrypt><NumDecrypt>"
						+ e.numDecrypt + "</NumDecrypt>";
			case "CSRCreateRequest":
				return createCsr(e, rq);
			default:
				throw new Refused(BAD_REQUEST, "Unsupported request " + root);
		}
	}

	private String generate(String name, String rq) throws Refused, GeneralSecurityException
	{
		if (keys.containsKey(name))
			throw new Refused(EXISTS, "Key " + name + " already exists.");
		Entry e = newEntry(rq);
		String size = text(rq, "KeySize");
		e.size = size != null ? Integer.parseInt(size.trim()) : defaultSize(e.algorithm);
		e.versioned = rq.contains("<VersionedKey/>");
		newVersion(e, e.versioned ? 1 : 0);
		keys.put(name, e);
		return "<KeyName>" + esc(name) + "</KeyName>";
	}

	private Entry newEntry(String rq) throws Refused
	{
		Entry e = new Entry();
		e.algorithm = text(rq, "Algorithm");
		if (e.algorithm == null || !e.algorithm.matches("AES|DES|DESede|HmacSHA(1|256|384|512)|RSA|RSA-Certificate"))
			throw new Refused(BAD_REQUEST, "Unsupported algorithm " + e.algorithm);
		e.exportable = rq.contains("<Exportable/>");
		e.deletable = rq.contains("<Deletable/>");
		String perms = text(rq, "Permissions");
		if (perms != null)
			e.groups.addAll(texts(perms, "Group"));
		readAttributes(rq, e);
		return e;
	}

	private static void readAttributes(String rq, Entry e)
	{
		String list = text(rq, "CustomAttributeList");
		if (list != null)
		{
			for (String a : texts(list, "CustomAttribute"))
				e.attributes.put(text(a, "Name"), text(a, "Value").trim());
		}
	}

	private static int defaultSize(String algorithm)
	{
		switch (algorithm)
		{
			case "DES":
				return 64;
			case "DESede":
				return 192;
			case "HmacSHA1":
				return 160;
			case "HmacSHA256":
				return 256;
			case "HmacSHA384":
				return 384;
			case "HmacSHA512":
				return 512;
			case "RSA":
				return 2048;
			default:
				return 128;
		}
	}

	/** Adds a version with fresh key material of the entry's algorithm and size. */
	private Version newVersion(Entry e, int number) throws GeneralSecurityException
	{
		Version v = new Version(number);
		if (e.algorithm.equals("RSA"))
		{
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(e.size, random);
			KeyPair p = g.generateKeyPair();
			v.publicKey = p.getPublic();
			v.privateKey = p.getPrivate();
		}
		else
		{
			int bytes = e.algorithm.equals("DES") ? 8 : e.algorithm.equals("DESede") ? 24 : e.size / 8;
			v.secret = new byte[bytes];
			random.nextBytes(v.secret);
			if (!e.algorithm.startsWith("Hmac"))
			{
				v.iv = new byte[e.algorithm.equals("AES") ? 16 : 8];
				random.nextBytes(v.iv);
			}
		}
		e.versions.add(v);
		return v;
	}

	private String importKey(String name, String rq) throws Refused, GeneralSecurityException, IOException
	{
		if (keys.containsKey(name))
			throw new Refused(EXISTS, "Key " + name + " already exists.");
		Entry e = newEntry(rq);
		String data = text(rq, "KeyData");
		if (data == null || data.trim().isEmpty())
			throw new Refused(BAD_REQUEST, "No key data");
		Version v = new Version(0);
		e.versions.add(v);
		if (e.algorithm.equals("RSA-Certificate"))
		{
			String b64pw = text(rq, "Password");
			if (b64pw != null)
			{
				char[] pw = new String(Base64.getMimeDecoder().decode(b64pw), StandardCharsets.ISO_8859_1).toCharArray();
				KeyStore p12 = KeyStore.getInstance("PKCS12");
				p12.load(new ByteArrayInputStream(Base64.getMimeDecoder().decode(data.trim())), pw);
				for (String alias : Collections.list(p12.aliases()))
				{
					if (p12.isKeyEntry(alias))
					{
						v.privateKey = (PrivateKey) p12.getKey(alias, pw);
						e.certificate = (X509Certificate) p12.getCertificate(alias);
					}
				}
				if (e.certificate == null)
					throw new Refused(BAD_REQUEST, "No key entry in the PKCS#12 data");
			}
			else
			{
				byte[] der = data.contains("CERTIFICATE") ? data.getBytes(StandardCharsets.ISO_8859_1)
						: Base64.getMimeDecoder().decode(data.trim());
				e.certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
						.generateCertificate(new ByteArrayInputStream(der));
			}
			v.publicKey = e.certificate.getPublicKey();
			e.algorithm = v.publicKey.getAlgorithm();
		}
		else if (e.algorithm.equals("RSA"))
		{
			readRsa(data, v);
		}
		else
		{
			v.secret = HexFormat.of().parseHex(data.trim());
			if (!e.algorithm.startsWith("Hmac"))
			{
				v.iv = new byte[e.algorithm.equals("AES") ? 16 : 8];
				random.nextBytes(v.iv);
			}
		}
		e.size = v.secret != null ? v.secret.length * 8 : ((RSAKey) v.publicKey).getModulus().bitLength();
		keys.put(name, e);
		return "";
	}

	/** RSA key data as PEM (PKCS#1 or PKCS#8 private key, or public key) or DER. */
	private static void readRsa(String data, Version v) throws GeneralSecurityException, IOException
	{
		KeyFactory kf = KeyFactory.getInstance("RSA");
		if (data.contains("-----BEGIN"))
		{
			Object o = new PEMParser(new StringReader(data)).readObject();
			JcaPEMKeyConverter c = new JcaPEMKeyConverter();
			if (o instanceof PEMKeyPair)
			{
				KeyPair p = c.getKeyPair((PEMKeyPair) o);
				v.privateKey = p.getPrivate();
				v.publicKey = p.getPublic();
			}
			else if (o instanceof org.bouncycastle.asn1.pkcs.PrivateKeyInfo)
				v.privateKey = c.getPrivateKey((org.bouncycastle.asn1.pkcs.PrivateKeyInfo) o);
			else if (o instanceof org.bouncycastle.asn1.x509.SubjectPublicKeyInfo)
				v.publicKey = c.getPublicKey((org.bouncycastle.asn1.x509.SubjectPublicKeyInfo) o);
			else
				throw new GeneralSecurityException("Unsupported RSA key data");
		}
		else
		{
			byte[] der = data.getBytes(StandardCharsets.ISO_8859_1);
			try
			{
				v.privateKey = kf.generatePrivate(new PKCS8EncodedKeySpec(der));
			}
			catch (GeneralSecurityException notPrivate)
			{
				v.publicKey = kf.generatePublic(new X509EncodedKeySpec(der));
			}
		}
		if (v.publicKey == null)
		{
			RSAPrivateCrtKey k = (RSAPrivateCrtKey) v.privateKey;
			v.publicKey = kf.generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent()));
		}
	}

	private String info(Entry e, String rq) throws Refused
	{
		StringBuilder b = new StringBuilder();
		b.append("<KeySize>").append(e.size).append("</KeySize><Algorithm>").append(e.algorithm).append("</Algorithm>");
		b.append(e.versioned ? "<Versioned/>" : "").append(e.exportable ? "<Exportable/>" : "")
				.append(e.deletable ? "<Deletable/>" : "");
		b.append("<Permissions>");
		Version first = e.versions.get(0);
		if (e.secret())
			b.append(e.algorithm.startsWith("Hmac") ? "<Sign/><SignV/><Verify/>" : "<Encrypt/><Decrypt/><Wrap/><Unwrap/>");
		else
			b.append(e.certificate == null ? "<Encrypt/>" : "").append(first.privateKey != null ? "<Decrypt/><Sign/>" : "")
					.append("<SignV/><Verify/><UsePublic/>").append(first.privateKey != null ? "<UsePrivate/>" : "");
		b.append("</Permissions>");
		List<Version> shown = new ArrayList<>();
		String requested = text(rq, "KeyVersion");
		if (rq.contains("<AllVersions/>"))
			shown.addAll(e.versions);
		else if (requested != null)
		{
			Version v = e.version(Integer.parseInt(requested.trim()));
			if (v == null)
				throw new Refused(NOT_FOUND, "Key version " + requested.trim() + " does not exist.");
			shown.add(v);
		}
		else if (e.current() != null)
			shown.add(e.current());
		b.append("<KeyVersionList>");
		for (Version v : shown)
		{
			b.append("<KeyVersionInfo><KeyVersion>").append(v.number).append("</KeyVersion>");
			if (e.versioned)
				b.append("<KeyVersionState>").append(v.state).append("</KeyVersionState>");
			if (v.iv != null)
				b.append("<DefaultIV>").append(hex(v.iv)).append("</DefaultIV>");
			b.append("<Fingerprint>").append(fingerprint(v)).append("</Fingerprint></KeyVersionInfo>");
		}
		b.append("</KeyVersionList>");
		b.append("<AllKeyVersions>").append(e.versions.size()).append("</AllKeyVersions>");
		for (String state : new String[] {"Active", "Restricted", "Retired"})
		{
			long n = e.versions.stream().filter(v -> v.state.equals(state)).count();
			b.append('<').append(state).append("KeyVersions>").append(n).append("</").append(state).append("KeyVersions>");
		}
		b.append("<CustomAttributeList>");
		e.attributes.forEach((k, v) -> b.append("<CustomAttribute><Name>").append(esc(k)).append("</Name><Value>").append(v)
				.append("</Value></CustomAttribute>"));
		b.append("</CustomAttributeList><UsagePolicyList>");
		e.limits.forEach((k, v) -> b.append("<UsagePolicy><Operation>").append(k).append("</Operation><Limit>").append(v)
				.append("</Limit></UsagePolicy>"));
		return b.append("</UsagePolicyList>").toString();
	}

	private static String fingerprint(Version v)
	{
		try
		{
			byte[] material = v.secret != null ? v.secret : v.publicKey.getEncoded();
			return hex(MessageDigest.getInstance("SHA-256").digest(material));
		}
		catch (GeneralSecurityException x)
		{
			throw new IllegalStateException(x);
		}
	}

	private String query()
	{
		StringBuilder b = new StringBuilder("<KeyList>");
		keys.forEach((name, e) -> {
			List<String> types = new ArrayList<>();
			if (e.certificate != null)
				types.add("Certificate");
			else if (e.secret())
				types.add("Secret");
			else
			{
				types.add("Public");
				if (e.versions.get(0).privateKey != null)
					types.add("Private");
			}
			for (String t : types)
				b.append("<Key><KeyName>").append(esc(name)).append("</KeyName><KeyType>").append(t).append("</KeyType></Key>");
		});
		return b.append("</KeyList>").toString();
	}

	/** KeyExport (private half or secret, or certificate) and PublicKeyExport (public half). */
	private String export(Entry e, String rq, boolean publicHalf) throws Refused, GeneralSecurityException, IOException
	{
		if (!publicHalf && !e.exportable)
			throw new Refused(NOT_EXPORTABLE, "Key is not exportable.");
		List<Version> chosen = new ArrayList<>();
		String requested = text(rq, "KeyVersion");
		if (rq.contains("<AllVersions/>"))
			chosen.addAll(e.versions);
		else if (requested != null && e.version(Integer.parseInt(requested.trim())) != null)
			chosen.add(e.version(Integer.parseInt(requested.trim())));
		else if (requested != null)
			throw new Refused(NOT_FOUND, "Key version " + requested.trim() + " does not exist.");
		else
			chosen.add(e.current());
		String format = text(rq, "Format");
		StringBuilder b = new StringBuilder("<KeyExportDataList>");
		for (Version v : chosen)
		{
			String data;
			if (publicHalf)
				data = pem(v.publicKey);
			else if (v.secret != null)
				data = hex(v.secret);
			else if (e.certificate != null && "PKCS#12".equals(format))
				data = pkcs12(e, v, text(rq, "Password"));
			else if (e.certificate != null)
				data = pem(e.certificate);
			else if (v.privateKey != null)
				data = pem(v.privateKey);
			else
				data = pem(v.publicKey);
			if (e.versioned)
				b.append("<KeyVersion>").append(v.number).append("</KeyVersion>");
			b.append("<KeyData>").append(esc(data)).append("</KeyData><Fingerprint>").append(fingerprint(v))
					.append("</Fingerprint>");
		}
		if (!publicHalf)
			e.numExport++;
		return b.append("</KeyExportDataList>").toString();
	}

	private static String pkcs12(Entry e, Version v, String b64pw) throws GeneralSecurityException, IOException
	{
		char[] pw = b64pw == null ? new char[0]
				: new String(Base64.getMimeDecoder().decode(b64pw), StandardCharsets.ISO_8859_1).toCharArray();
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		p12.load(null, null);
		if (v.privateKey != null)
			p12.setKeyEntry("key", v.privateKey, pw, new Certificate[] {e.certificate});
		else
			p12.setCertificateEntry("cert", e.certificate);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		p12.store(out, pw);
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	/** KeyExport with WrapPublicKey: the secret key wrapped with RSA PKCS#1 v1.5, in Base64. */
	private String wrap(Entry e, String rq) throws Refused, GeneralSecurityException, IOException
	{
		Version v = e.current();
		if (v.secret == null)
			throw new Refused(BAD_REQUEST, "Only secret keys can be wrapped.");
		int start = rq.indexOf("<WrapPublicKey>\n") + "<WrapPublicKey>\n".length();
		Version wrapping = new Version(0);
		readRsa(rq.substring(start, rq.indexOf("</WrapPublicKey>", start)), wrapping);
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.WRAP_MODE, wrapping.publicKey);
		byte[] wrapped = c.wrap(new SecretKeySpec(v.secret, e.algorithm));
		return "<KeyExportDataList><KeyData>" + Base64.getEncoder().encodeToString(wrapped) + "</KeyData><Fingerprint>"
				+ fingerprint(v) + "</Fingerprint></KeyExportDataList>";
	}

	private String cloneKey(Entry e, String newName) throws Refused
	{
		if (newName == null || newName.isEmpty())
			throw new Refused(BAD_REQUEST, "Key name is empty");
		if (keys.containsKey(newName))
			throw new Refused(EXISTS, "Key " + newName + " already exists.");
		Entry c = new Entry();
		c.algorithm = e.algorithm;
		c.size = e.size;
		c.exportable = e.exportable;
		c.deletable = e.deletable;
		c.versioned = e.versioned;
		c.certificate = e.certificate;
		c.groups.addAll(e.groups);
		c.attributes.putAll(e.attributes);
		c.limits.putAll(e.limits);
		for (Version v : e.versions)
		{
			Version x = new Version(v.number);
			x.state = v.state;
			x.secret = v.secret;
			x.publicKey = v.publicKey;
			x.privateKey = v.privateKey;
			x.iv = v.iv;
			c.versions.add(x);
		}
		keys.put(newName, c);
		return "";
	}

	private static String createCsr(Entry e, String rq) throws Refused, GeneralSecurityException, IOException
	{
		Version v = e.current();
		if (v.privateKey == null)
			throw new Refused(BAD_REQUEST, "Key has no private key.");
		X500NameBuilder n = new X500NameBuilder(BCStyle.INSTANCE);
		String[][] fields = {{"CountryName", "C"}, {"StateProvinceName", "ST"}, {"Locality", "L"},
				{"OrganizationName", "O"}, {"OrganizationalUnitName", "OU"}, {"CommonName", "CN"}, {"EmailAddr", "E"}};
		for (String[] f : fields)
		{
			String value = text(rq, f[0]);
			if (value != null && !value.isEmpty())
				n.addRDN(BCStyle.INSTANCE.attrNameToOID(f[1]), value);
		}
		JcaPKCS10CertificationRequestBuilder b = new JcaPKCS10CertificationRequestBuilder(n.build(), v.publicKey);
		String san = text(rq, "SubjectAlternativeName");
		if (san != null)
		{
			List<GeneralName> names = new ArrayList<>();
			for (String d : texts(san, "DNS"))
				names.add(new GeneralName(GeneralName.dNSName, d));
			for (String ip : texts(san, "IpAddr"))
				names.add(new GeneralName(GeneralName.iPAddress, ip));
			ExtensionsGenerator x = new ExtensionsGenerator();
			x.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names.toArray(new GeneralName[0])));
			b.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, x.generate());
		}
		try
		{
			return "<CSRData>" + pem(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(v.privateKey))) + "</CSRData>";
		}
		catch (org.bouncycastle.operator.OperatorCreationException x)
		{
			throw new GeneralSecurityException(x);
		}
	}

	private static String signCsr(String rq) throws Refused, GeneralSecurityException, IOException
	{
		ca(text(rq, "CAName"));
		StandInPki pki = StandInPki.get();
		PKCS10CertificationRequest csr = (PKCS10CertificationRequest) new PEMParser(new StringReader(text(rq, "CSRData")))
				.readObject();
		if (csr == null)
			throw new Refused(BAD_REQUEST, "No CSR data");
		JcaPKCS10CertificationRequest req = new JcaPKCS10CertificationRequest(csr);
		Date from = new Date();
		java.util.Calendar until = java.util.Calendar.getInstance();
		until.add(java.util.Calendar.MONTH, Integer.parseInt(text(rq, "CertificateExpiry").trim()));
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(pki.caCertificate(),
				BigInteger.valueOf(System.nanoTime()), from, until.getTime(), req.getSubject(), req.getPublicKey());
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
		String usage = text(rq, "CertificateUsage");
		b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(
				"Client".equalsIgnoreCase(usage) ? KeyPurposeId.id_kp_clientAuth : KeyPurposeId.id_kp_serverAuth));
		try
		{
			X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
					b.build(new JcaContentSignerBuilder("SHA256withRSA").build(pki.caKey())));
			return "<CertificateData>" + pem(cert) + "</CertificateData>";
		}
		catch (org.bouncycastle.operator.OperatorCreationException x)
		{
			throw new GeneralSecurityException(x);
		}
	}

	private static void ca(String name) throws Refused
	{
		if (name == null || !name.trim().equalsIgnoreCase(StandInPki.CA_NAME))
			throw new Refused(NOT_FOUND, "CA " + name + " does not exist.");
	}

	private static String pem(Object o) throws IOException
	{
		StringWriter w = new StringWriter();
		try (JcaPEMWriter p = new JcaPEMWriter(w))
		{
			p.writeObject(o);
		}
		return w.toString();
	}

	private static String hex(byte[] b)
	{
		return HexFormat.of().formatHex(b);
	}

	/** The unescaped text of the first element named tag, or null. */
	static String text(String xml, String tag)
	{
		List<String> all = texts(xml, tag, 1);
		return all.isEmpty() ? null : all.get(0);
	}

	static List<String> texts(String xml, String tag)
	{
		return texts(xml, tag, Integer.MAX_VALUE);
	}

	private static List<String> texts(String xml, String tag, int max)
	{
		List<String> out = new ArrayList<>();
		Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
		while (out.size() < max && m.find())
			out.add(unesc(m.group(1)));
		if (out.isEmpty() && xml.contains("<" + tag + "/>"))
			out.add("");
		return out;
	}

	private static String unesc(String s)
	{
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
				.replace("&amp;", "&");
	}

	private static String esc(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// KeyLookup, for the crypto engine

	@Override
	public Key key(String name, int version, boolean privateHalf)
	{
		synchronized (keys)
		{
			Entry e = keys.get(name);
			Version v = e == null ? null : version < 0 ? e.current() : e.version(version);
			if (v == null)
				return null;
			if (v.secret != null)
				return new SecretKeySpec(v.secret, e.algorithm);
			return privateHalf ? v.privateKey : v.publicKey;
		}
	}

	@Override
	public int currentVersion(String name)
	{
		synchronized (keys)
		{
			Entry e = keys.get(name);
			Version v = e == null ? null : e.current();
			return v == null ? 0 : v.number;
		}
	}

	@Override
	public boolean isVersioned(String name)
	{
		synchronized (keys)
		{
			Entry e = keys.get(name);
			return e != null && e.versioned;
		}
	}

	@Override
	public int[] activeVersions(String name)
	{
		synchronized (keys)
		{
			Entry e = keys.get(name);
			return e == null ? new int[0]
					: e.versions.stream().filter(v -> !e.versioned || v.state.equals("Active")).mapToInt(v -> v.number).toArray();
		}
	}

	@Override
	public byte[] defaultIv(String name, int version)
	{
		synchronized (keys)
		{
			Entry e = keys.get(name);
			Version v = e == null ? null : version < 0 ? e.current() : e.version(version);
			return v == null ? null : v.iv;
		}
	}

	@Override
	public void countUse(String name, String operation)
	{
		synchronized (keys)
		{
			Entry e = keys.get(name);
			if (e == null)
				return;
			if (operation.equals("ENCRYPT"))
				e.numEncrypt++;
			else if (operation.equals("DECRYPT"))
				e.numDecrypt++;
		}
	}

	@Override
	public void recordEvent(String text)
	{
		events.add(text);
		System.err.println("stand-in event: " + text);
	}
}
