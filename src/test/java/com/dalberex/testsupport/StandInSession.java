/*
 * Base class for tests that need a server. Before a class's tests it starts a StandInKeyServer
 * over plain TCP and opens alice's session. Afterwards it closes the session before stopping the
 * server.
 */
package com.dalberex.testsupport;

import com.dalberex.security.nae.NAESession;
import com.dalberex.stub.StandInKeyServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** Test base: a stand-in XML server over TCP (StandIn.startXml) and alice's session, per class. */
public abstract class StandInSession
{
	protected static StandInKeyServer server;
	protected static NAESession session;

	@BeforeAll
	protected static void startStandInSession() throws Exception
	{
		server = StandIn.startXml(false);
		session = NAESession.getSession("alice", "alice-pw");
	}

	@AfterAll
	protected static void stopStandInSession()
	{
		session.closeSession();
		server.stop();
	}
}
