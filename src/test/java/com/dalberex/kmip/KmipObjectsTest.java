/*
 * Tests KMIP managed objects (secret data, templates and certificates) over one KMIPSession that
 * every test shares. start points Kmip at a temporary debug log and opens the session, and stop
 * closes it, so all tests use that session and its pooled connections. Helpers generate RSA pairs,
 * build PKCS#10 requests and register public keys, and the certify and reCertify test chains them
 * together. Several tests repeat failing calls more times than the pool has connections, or export
 * on two threads at once, to show that each call returns its connection exactly once.
 */
package com.dalberex.kmip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalberex.security.nae.KMIPAttributeNames.KMIPAttribute;
import com.dalberex.security.nae.KMIPAttributes;
import com.dalberex.security.nae.KMIPCertificateRequestTypes;
import com.dalberex.security.nae.KMIPKeyFormatTypes;
import com.dalberex.security.nae.KMIPSecretData;
import com.dalberex.security.nae.KMIPSession;
import com.dalberex.security.nae.KMIPTemplate;
import com.dalberex.security.nae.NAECertificate;
import com.dalberex.security.nae.NAEException;
import com.dalberex.security.nae.NAEKey;
import com.dalberex.security.nae.NAEParameterSpec;
import com.dalberex.security.nae.NAEPrivateKey;
import com.dalberex.security.nae.NAEPublicKey;
import com.dalberex.stub.StandInPki;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Secret data, templates and certificates on a KMIP session. */
class KmipObjectsTest
{
	/**
	 * Opened once in start and closed once in stop. Every test and helper goes through it, so it
	 * must stay open until stop runs.
	 */
	private static KMIPSession s;
	/**
	 * Temporary file passed to Kmip.start as Log_File with DEBUG level. The secret-data test reads
	 * it back to look for secret bytes.
	 */
	private static Path log;

	@BeforeAll
	static void start() throws Exception
	{
		// Created before Kmip.start so the path already exists when it is passed in the
		// configuration string.
		log = Files.createTempFile("kmip", ".log");
		Kmip.start("Log_File=" + log, "Log_Level=DEBUG");
		s = Kmip.session();
	}

	@AfterAll
	static void stop()
	{
		s.closeSession();
	}

	private static X509Certificate x509(byte[] der) throws Exception
	{
		// The JDK "X.509" factory parses the DER bytes. Its result is an X.509 certificate, so the
		// cast holds.
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	private static KeyPair rsaPair() throws Exception
	{
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		// 2048 bits matches the key size that registerPublicKey declares in its NAEParameterSpec.
		g.initialize(2048);
		return g.generateKeyPair();
	}

	private static NAEPublicKey registerPublicKey(String name, KeyPair pair) throws Exception
	{
		// Gets a handle by name, then registers the public key's getEncoded bytes
		// (SubjectPublicKeyInfo) under format X509. assertNotNull fails the test if registration
		// returns null.
		NAEPublicKey pub = NAEKey.getPublicKey(name, s);
		assertNotNull(pub.registerKey(pair.getPublic().getEncoded(), "RSA", KMIPKeyFormatTypes.KeyFormatType.X509,
				new NAEParameterSpec(name, 2048, null, s)));
		return pub;
	}

	private static byte[] csr(KeyPair pair, String subject) throws Exception
	{
		// Builds a PKCS#10 request for the subject and signs it with SHA256withRSA using the
		// pair's private key. It returns DER, which certify takes directly and reCertify takes
		// after PEM wrapping.
		return new JcaPKCS10CertificationRequestBuilder(new X500Name(subject), pair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())).getEncoded();
	}

	@Test
	void secretDataIsRegisteredReadActivatedAndDestroyed() throws Exception
	{
		// a reply longer than one TLS record
		byte[] secret = "correct horse ".repeat(1300).getBytes(StandardCharsets.UTF_8);
		KMIPSecretData sd = new KMIPSecretData("secret-1", KMIPSecretData.SecretDataType.Password, s);
		// The secret is 14 bytes × 1300 = 18200 bytes, more than the 16384-byte plaintext limit of
		// one TLS record. The export that follows therefore has to gather a reply spread over
		// several records.
		String uid = sd.register(secret, new NAEParameterSpec("secret-1", 0, null, s));
		assertArrayEquals(secret, sd.export());
		// The 21 bytes "correct horse correct" cross the boundary between two repeats, so their
		// hex form appears in the log only if the secret itself was dumped.
		assertFalse(Files.readString(log).contains(Hex.encodeHexString("correct horse correct".getBytes(StandardCharsets.UTF_8))),
				"secret in the debug log");
		assertTrue(s.getManagedObject(uid) instanceof KMIPSecretData);
		sd.addKMIPAttributes(Kmip.attributes(Kmip.text(KMIPAttribute.ContactInformation, "first")));
		sd.modifyKMIPAttributes(Kmip.attributes(Kmip.text(KMIPAttribute.ContactInformation, "second")));
		// ContactInformation was added as "first" and then modified, so reading "second" shows
		// that modify replaced the value rather than adding a second one.
		assertEquals("second", Kmip.textOf(sd.getKMIPAttributes(Kmip.attributes()), KMIPAttribute.ContactInformation));
		sd.delete();
		// After delete, export returns null instead of throwing.
		assertEquals(null, sd.export(), "gone after delete");

		KMIPSecretData active = new KMIPSecretData("secret-2", KMIPSecretData.SecretDataType.Seed, s);
		String uid2 = active.register(new byte[] {1, 2, 3}, new NAEParameterSpec("secret-2", 0, null, s));
		// activate returns the same UID that register returned for this Seed object.
		assertEquals(uid2, active.activate());
	}

	private static KMIPSecretData registerSecret(String name, byte[] secret) throws Exception
	{
		KMIPSecretData sd = new KMIPSecretData(name, KMIPSecretData.SecretDataType.Password, s);
		assertNotNull(sd.register(secret, new NAEParameterSpec(name, 0, null, s)));
		return sd;
	}

	/**
	 * Fifty exports in a row, each checked against the expected bytes. When two threads run this
	 * at once, a connection used by both would hand one thread the other's reply.
	 */
	private static void exportRepeatedly(KMIPSecretData sd, byte[] secret)
	{
		for (int i = 0; i < 50; i++)
		{
			assertArrayEquals(secret, sd.export());
		}
	}

	@Test
	void deleteAndManagedObjectLookupGiveTheirConnectionBackOnce() throws Exception
	{
		KMIPSecretData a = registerSecret("once-a", "first".getBytes(StandardCharsets.UTF_8));
		KMIPSecretData b = registerSecret("once-b", "second".getBytes(StandardCharsets.UTF_8));
		KMIPSecretData gone = registerSecret("once-gone", new byte[] {1});
		gone.delete();
		// A second delete of the same object throws NAEException, and that failing path must also
		// give its connection back.
		assertThrows(NAEException.class, gone::delete);
		assertTrue(s.getManagedObject(s.getUID("once-a")) instanceof KMIPSecretData);
		// a connection given back twice is handed to both threads at once, and the replies mix
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
			// b's exports run on the common pool while this thread runs a's. Each thread compares
			// against its own secret, so crossed replies fail one side, and the 60-second
			// preemptive timeout turns a hang into a failure.
			CompletableFuture<Void> other = CompletableFuture.runAsync(() -> exportRepeatedly(b, "second".getBytes(StandardCharsets.UTF_8)));
			exportRepeatedly(a, "first".getBytes(StandardCharsets.UTF_8));
			// get waits for the other thread. An assertion failure there comes back wrapped in an
			// exception and fails the test.
			other.get();
		});
	}

	@Test
	void templateIsRegisteredReadAndAppliedToAKey() throws Exception
	{
		// The template carries one attribute, ContactInformation "from-template".
		KMIPTemplate registered = new KMIPTemplate(s, "tpl-1", Kmip.attributes(Kmip.text(KMIPAttribute.ContactInformation, "from-template")));
		registered.register();
		assertEquals(s.getUID("tpl-1"), registered.getUID());
		// Built with a name only, so its attributes come from the server when getAttributes is
		// called.
		KMIPTemplate read = new KMIPTemplate(s, "tpl-1");
		KMIPAttributes got = read.getAttributes(true);
		assertEquals("from-template", Kmip.textOf(got, KMIPAttribute.ContactInformation));
		assertEquals(1, got.getAttributeList().size(), "Name and Initial Date left out");

		NAEPrivateKey key = NAEKey.getPrivateKey("tpl-key", s);
		// The PKCS#8 private key is registered with the template read back from the server in
		// place of a parameter spec, and the next assertion shows the key inherited the template's
		// ContactInformation.
		assertNotNull(key.registerKey(rsaPair().getPrivate().getEncoded(), "tpl-key",
				KMIPKeyFormatTypes.KeyFormatType.PKCS8, read));
		assertEquals("from-template", Kmip.textOf(key.getKMIPAttributes(Kmip.attributes()), KMIPAttribute.ContactInformation));

		s.destroyTemplate("tpl-1");
		// After destroyTemplate, get on a fresh handle for the same name throws NAEException.
		assertThrows(NAEException.class, () -> new KMIPTemplate(s, "tpl-1").get());
		// a template with no attributes reads them from the server first; the pool holds two
		for (int i = 0; i < 3; i++)
		{
			assertThrows(NAEException.class, new KMIPTemplate(s, "tpl-unknown")::register);
		}
		// This lookup needs a connection after three failed registers, so it succeeds only if
		// every failure returned its connection.
		assertNotNull(s.getUID("tpl-key"));
	}

	@Test
	void certificateIsImportedExportedAndLinked() throws Exception
	{
		byte[] der = StandInPki.get().caCertificate().getEncoded();
		// This overload takes the spec as its second argument and an empty KMIPAttributes as its
		// third; the import test below passes null second and the spec third.
		NAECertificate.importCertificate(der, new NAEParameterSpec("cert-imported", 2048, null, s), new KMIPAttributes());
		NAECertificate cert = new NAECertificate("cert-imported", s);
		assertArrayEquals(der, cert.certificateExport());
		// getKeySize reports the 2048 declared in the import spec.
		assertEquals(2048, cert.getKeySize());

		KMIPAttributes link = new KMIPAttributes();
		// Link is added as the only name to read, so getKMIPAttributes returns just that
		// attribute. It contains "Link" only once link has tied the certificate to the registered
		// public key.
		link.add(KMIPAttribute.Link);
		cert.link(registerPublicKey("link-pub", rsaPair()));
		assertTrue(cert.getKMIPAttributes(link).getAllAttributeNames().contains("Link"));
	}

	@Test
	void rejectedCertificateImportGivesItsConnectionBack() throws Exception
	{
		// the pool holds two: a rejected import that kept its connection fails the imports after it
		for (int i = 0; i < 3; i++)
		{
			// The three bytes {1, 2, 3} are not an X.509 certificate, so each import is rejected
			// with NAEException.
			assertThrows(NAEException.class, () -> NAECertificate.importCertificate(new byte[] {1, 2, 3},
					new NAEParameterSpec("cert-junk", 0, null, s), new KMIPAttributes()), "not X.509: rejected");
		}
		byte[] der = StandInPki.get().caCertificate().getEncoded();
		// This import runs after three rejections and succeeds only if each rejection returned its
		// connection.
		NAECertificate.importCertificate(der, null, new NAEParameterSpec("cert-once", 2048, null, s));
		// The same DER is accepted a second time under another name.
		NAECertificate.importCertificate(der, null, new NAEParameterSpec("cert-twice", 2048, null, s));
		NAECertificate cert = new NAECertificate("cert-once", s);
		assertArrayEquals(der, cert.certificateExport());
		assertThrows(NAEException.class, cert::getFingerprint, "KMIP gives no fingerprint");
	}

	@Test
	void certifyAndRecertifySignWithTheCa() throws Exception
	{
		KeyPair pair = rsaPair();
		// The public key has to be registered under "cert-key" before certify can name it.
		registerPublicKey("cert-key", pair);
		// certify takes the key name, the new certificate's name, the request type and the DER
		// request, and returns the new certificate's UID.
		String uid = s.certify("cert-key", "cert-issued", KMIPCertificateRequestTypes.CertificateRequestType.PKCS10,
				csr(pair, "CN=issued"));
		X509Certificate issued = x509(new NAECertificate("cert-issued", s).certificateExport());
		// verify throws unless the CA's key signed the issued certificate. The next line checks
		// that the certificate carries the key from the request.
		issued.verify(StandInPki.get().caCertificate().getPublicKey());
		assertEquals(pair.getPublic(), issued.getPublicKey());

		NAECertificate old = new NAECertificate("cert-issued", s);
		// refreshInfo loads the object's details, so getUniqueIdentifier can be compared with the
		// UID certify returned.
		old.refreshInfo();
		assertEquals(uid, old.getUniqueIdentifier());
		// The renewal request is PEM: MIME Base64 in 76-character lines between NEW CERTIFICATE
		// REQUEST markers. It is sent as US-ASCII bytes with request type PEM.
		String pem = "-----BEGIN NEW CERTIFICATE REQUEST-----\n"
				+ Base64.getMimeEncoder().encodeToString(csr(pair, "CN=renewed")) + "\n-----END NEW CERTIFICATE REQUEST-----\n";
		String renewed = old.reCertify("cert-renewed", KMIPCertificateRequestTypes.CertificateRequestType.PEM,
				pem.getBytes(StandardCharsets.US_ASCII), null, null);
		// reCertify returns a new UID, different from the one for the certificate it renews.
		assertNotEquals(uid, renewed);
		// The renewed subject comes from the new request (CN=renewed), not from the old
		// certificate (CN=issued).
		assertEquals("CN=renewed", x509(new NAECertificate("cert-renewed", s).certificateExport()).getSubjectX500Principal().getName());
	}
}
