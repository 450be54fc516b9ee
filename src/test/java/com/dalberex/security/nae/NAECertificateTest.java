/*
 * Runs certificate operations on the StandInSession session against the CA from StandInPki. One
 * test exports the CA, imports it as PEM and as DER, exports, inspects and deletes the copy. The
 * other generates an RSA key, builds a CSR, has the CA sign it and round-trips key and certificate
 * through PKCS#12. Results are parsed by the JDK X.509 factory, then compared with the CA
 * certificate or verified with its public key.
 */
package com.dalberex.security.nae;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalberex.stub.StandInPki;
import com.dalberex.testsupport.StandInSession;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Certificates through NAECertificate: CSR and signing, import, export, info, delete, CA export. */
class NAECertificateTest extends StandInSession
{
	/**
	 * Loaded once and used both as the expected value and as the signer's public key.
	 */
	static final X509Certificate CA = StandInPki.get().caCertificate();

	private static X509Certificate parse(byte[] data) throws Exception
	{
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
	}

	@Test
	void caExportAndPemAndDerImport() throws Exception
	{
		assertEquals(CA, parse(NAECertificate.CACertificateExport(StandInPki.CA_NAME, session)));

		String pem = "-----BEGIN CERTIFICATE-----\n" + java.util.Base64.getMimeEncoder().encodeToString(CA.getEncoded())
				+ "\n-----END CERTIFICATE-----\n";
		// PEM text and raw DER are both accepted. The second argument is null because there is no
		// password.
		NAECertificate.importCertificate(pem.getBytes(), null, new NAEParameterSpec("ca-pem", true, true, session));
		NAECertificate.importCertificate(CA.getEncoded(), null, new NAEParameterSpec("ca-der", true, true, session));
		assertEquals(CA, parse(new NAECertificate("ca-pem", session).certificateExport()));
		NAECertificate cert = new NAECertificate("ca-der", session);
		assertEquals(CA, parse(cert.certificateExport()));
		// export(null, null) gives the same certificate as certificateExport.
		assertEquals(CA, parse(cert.export(null, null)));
		assertEquals(2048, cert.getKeySize());
		assertTrue(cert.canUsePublic());
		// Only a certificate was imported, with no private key, so public use is allowed and
		// private use is not.
		assertFalse(cert.canUsePrivate());
		cert.delete();
		// After delete, a new handle on the same name reports isValid false.
		assertFalse(new NAECertificate("ca-der", session).isValid());
	}

	@Test
	void csrSignedByTheCaImportsAsPkcs12(@TempDir Path dir) throws Exception
	{
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "DalberexProvider");
		g.initialize(new NAEParameterSpec("csr-key", true, true, 1024, session));
		g.generateKeyPair();

		// createCSR writes the request to req.csr and also returns it as PEM text.
		String csr = NAECertificate.createCSR(session, new CSRInformation("csr-key", "client-7", "US", null, "Payments", null, null, null, null),
				dir.resolve("req.csr").toString());
		assertTrue(csr.contains("CERTIFICATE REQUEST"));
		// The CA named in CSRSigningInfo signs the request. The result is returned as text and
		// written to signed.crt, and the two are compared below.
		String signed = NAECertificate.signCSR(session, new CSRSigningInfo(StandInPki.CA_NAME, 12, csr.getBytes()),
				dir.resolve("signed.crt").toString());
		X509Certificate cert = parse(signed.getBytes());
		cert.verify(CA.getPublicKey());
		// getName gives RFC 2253 order, so the subject reads CN, OU, C.
		assertEquals("CN=client-7,OU=Payments,C=US", cert.getSubjectX500Principal().getName());
		assertEquals(signed, Files.readString(dir.resolve("signed.crt")));

		PrivateKey key = NAEKeyManagementTest.privateKey(NAEKey.getPrivateKey("csr-key", session).export());
		char[] pw = "p12-pw".toCharArray();
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		// load(null, null) sets up an empty keystore, which must happen before setKeyEntry.
		p12.load(null, null);
		p12.setKeyEntry("k", key, pw, new Certificate[] {cert});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		p12.store(out, pw);
		// The PKCS#12 bytes are imported with their password as the second argument.
		NAECertificate.importCertificate(out.toByteArray(), pw, new NAEParameterSpec("cert-p12", true, true, session));

		NAECertificate imported = new NAECertificate("cert-p12", session);
		// The import now includes the private key, so private use is allowed.
		assertTrue(imported.canUsePrivate());
		KeyStore back = KeyStore.getInstance("PKCS12");
		// Exported again as PKCS#12 under the same password. The store holds one alias, whose
		// certificate and key must match the originals.
		back.load(new ByteArrayInputStream(imported.export("PKCS#12", pw)), pw);
		String alias = back.aliases().nextElement();
		assertEquals(cert, back.getCertificate(alias));
		assertArrayEquals(key.getEncoded(), back.getKey(alias, pw).getEncoded());
	}
}
