package com.dalberex.security.nae;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalberex.stub.StandInKeyServer;
import com.dalberex.testsupport.StandIn;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sessions over plain TCP against the stand-in key server. */
class NAESessionTest
{
	static StandInKeyServer server;
	static Path log;

	@BeforeAll
	static void start() throws Exception
	{
		log = Files.createTempFile("dalberex", ".log");
		server = StandIn.startXml(false, "Log_File=" + log);
	}

	@AfterAll
	static void stop()
	{
		server.stop();
	}

	@Test
	void passwordSessionReportsVersionLogsAndCloses()
	{
		NAESession session = NAESession.getSession("alice", "alice-pw");
		assertEquals("1.0.0-1", session.getServerVersion().getVersionString());
		session.logEvent("audit: stand-in test");
		assertTrue(server.events().contains("audit: stand-in test"));
		session.closeSession();
		assertTrue(session.isClosed());
	}

	@Test
	void sessionWithoutCredentialsIsServed()
	{
		NAESession session = NAESession.getSession(null, (String) null);
		NAEKey.importKey(new byte[16], "AES", new NAEParameterSpec("anonymous", true, true, session));
		assertEquals("anonymous", NAEKey.getKeys(session)[0].getName());
		session.closeSession();
	}

	@Test
	void wrongPasswordIsRefused() throws Exception
	{
		NAEException e = assertThrows(NAEException.class, () -> NAESession.getSession("alice", "wrong"));
		assertTrue(String.valueOf(e.getMessage()).contains("Authentication failed"), e.getMessage());
		// the log file gives the reason too
		assertTrue(Files.readString(log).contains("Authentication failed"));
	}
}
