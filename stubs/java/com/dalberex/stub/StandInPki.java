/*
 * STAND-IN, not part of the library: the test PKI of the stand-in key servers. Made once per
 * JVM with BouncyCastle: a CA, a server certificate for 127.0.0.1 (SAN IP 127.0.0.1) and a client
 * certificate, all signed by the CA, and a PKCS#12 client key store (client key entry with its
 * chain, and the CA as a trusted certificate) in a temporary directory.
 */
package com.dalberex.stub;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class StandInPki
{
	/** The CA's name, as CAExport and CertificateSign requests give it. */
	public static final String CA_NAME = "StandInCA";
	private static final long DAY = 24L * 3600 * 1000;
	private static final AtomicLong serial = new AtomicLong(System.currentTimeMillis());
	private static StandInPki instance;

	private final KeyPair caPair;
	private final X509Certificate caCert;
	private final SSLContext serverContext;
	private final Path clientStore;
	private final String storePassword = "changeit";

	public static synchronized StandInPki get()
	{
		if (instance == null)
		{
			try
			{
				instance = new StandInPki();
			}
			catch (GeneralSecurityException | IOException e)
			{
				throw new IllegalStateException("stand-in PKI: " + e, e);
			}
		}
		return instance;
	}

	private StandInPki() throws GeneralSecurityException, IOException
	{
		caPair = newRsaPair();
		X500Name caName = new X500Name("CN=" + CA_NAME + ",O=Stand-in");
		caCert = sign(caName, caPair.getPublic(), 3650, true, null);

		KeyPair serverPair = newRsaPair();
		X509Certificate serverCert = sign(new X500Name("CN=127.0.0.1,O=Stand-in"), serverPair.getPublic(), 3650, false,
				new GeneralNames(new GeneralName[] {new GeneralName(GeneralName.iPAddress, "127.0.0.1"),
						new GeneralName(GeneralName.dNSName, "localhost")}));
		KeyPair clientPair = newRsaPair();
		X509Certificate clientCert = sign(new X500Name("CN=client,O=Stand-in"), clientPair.getPublic(), 3650, false, null);

		char[] pw = storePassword.toCharArray();
		KeyStore server = KeyStore.getInstance("PKCS12");
		server.load(null, null);
		server.setKeyEntry("server", serverPair.getPrivate(), pw, new Certificate[] {serverCert, caCert});
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("ca", caCert);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(server, pw);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		serverContext = SSLContext.getInstance("TLS");
		serverContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());

		KeyStore client = KeyStore.getInstance("PKCS12");
		client.load(null, null);
		client.setKeyEntry(clientAlias(), clientPair.getPrivate(), pw, new Certificate[] {clientCert, caCert});
		client.setCertificateEntry("ca", caCert);
		Path dir = Files.createTempDirectory("standin-pki");
		dir.toFile().deleteOnExit();
		clientStore = dir.resolve("client.p12");
		try (OutputStream out = new FileOutputStream(clientStore.toFile()))
		{
			client.store(out, pw);
		}
		clientStore.toFile().deleteOnExit();
	}

	static KeyPair newRsaPair() throws GeneralSecurityException
	{
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	/** A certificate for subject and key, signed by the CA (self-signed while the CA is made). */
	X509Certificate sign(X500Name subject, PublicKey key, int days, boolean ca, GeneralNames san)
			throws GeneralSecurityException, IOException
	{
		X500Name issuer = caCert == null ? subject : X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded());
		Date from = new Date(System.currentTimeMillis() - DAY);
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(serial.incrementAndGet()),
				from, new Date(from.getTime() + days * DAY), subject, key);
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		if (ca)
		{
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		}
		if (san != null)
		{
			b.addExtension(Extension.subjectAlternativeName, false, san);
		}
		try
		{
			return new JcaX509CertificateConverter().getCertificate(
					b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caPair.getPrivate())));
		}
		catch (org.bouncycastle.operator.OperatorCreationException e)
		{
			throw new GeneralSecurityException(e);
		}
	}

	public String clientKeyStorePath()
	{
		return clientStore.toString();
	}

	public String clientKeyStorePassword()
	{
		return storePassword;
	}

	public String clientAlias()
	{
		return "client";
	}

	public SSLContext serverContext()
	{
		return serverContext;
	}

	public X509Certificate caCertificate()
	{
		return caCert;
	}

	public PrivateKey caKey()
	{
		return caPair.getPrivate();
	}
}
