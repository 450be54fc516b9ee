package com.dalberex.security.nae;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalberex.stub.StandInKeyServer;
import com.dalberex.stub.StandInPki;
import com.dalberex.testsupport.StandIn;
import javax.crypto.KeyGenerator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sessions over TLS: user and password, and a client certificate alone. */
class NAESessionTlsTest
{
	static StandInKeyServer server;

	@BeforeAll
	static void start() throws Exception
	{
		server = StandIn.startXml(true, "Verify_SSL_Certificate=yes");
	}

	@AfterAll
	static void stop()
	{
		server.stop();
	}

	@Test
	void passwordAndCertificateSessionsWork() throws Exception
	{
		NAESession session = NAESession.getSession("alice", "alice-pw");
		assertEquals("1.0.0-1", session.getServerVersion().getVersionString());
		session.closeSession();

		StandInPki pki = StandInPki.get();
		NAESession certSession = NAESession.getSession(
				new NAEClientCertificate(pki.clientAlias(), pki.clientKeyStorePassword()));
		KeyGenerator g = KeyGenerator.getInstance("AES", "DalberexProvider");
		g.init(new NAEParameterSpec("tls-key", true, true, 128, certSession));
		g.generateKey();
		assertEquals(128, NAEKey.getSecretKey("tls-key", certSession).getKeySize());
		certSession.closeSession();
	}
}
