package com.dalberex.security.nae;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dalberex.stub.StandInKeyServer;
import com.dalberex.testsupport.StandIn;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SecureRandom from the provider: the server's RandGen, and the local SHA1PRNG. */
class RemoteSecureRandomTest
{
	static final String P = "DalberexProvider";
	static StandInKeyServer server;
	static NAESession session;

	@BeforeAll
	static void start() throws Exception
	{
		server = StandIn.startXml(false);
		Security.addProvider(new DalberexProvider());
		session = NAESession.getSession("alice", "alice-pw");
	}

	@AfterAll
	static void stop()
	{
		session.closeSession();
		server.stop();
	}

	@Test
	void serverAndLocalRandom() throws Exception
	{
		byte[] a = new byte[5000];
		byte[] b = new byte[5000];
		new NAESecureRandom(session).nextBytes(a);
		new NAESecureRandom(session).nextBytes(b);
		assertFalse(Arrays.equals(a, b));
		assertFalse(Arrays.equals(new byte[5000], a));

		// through the provider, on the default session
		SecureRandom remote = SecureRandom.getInstance("DalberexRandom", P);
		assertEquals(32, remote.generateSeed(32).length);
		remote.nextBytes(a);
		assertFalse(Arrays.equals(new byte[5000], a));

		SecureRandom local = SecureRandom.getInstance("SHA1PRNG", P);
		local.nextBytes(b);
		assertFalse(Arrays.equals(new byte[5000], b));
	}
}
