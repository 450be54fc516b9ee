package com.dalberex.internal.session;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dalberex.security.nae.NAEException;
import com.dalberex.security.nae.NAEParameterSpec;
import com.dalberex.security.nae.NAESession;
import com.dalberex.stub.StandInKeyServer;
import com.dalberex.testsupport.StandIn;
import java.security.Key;
import java.util.List;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Two servers, one per tier (the first tier also names 127.0.0.2, where nothing listens): the
 * session and its crypto move to the second when the first stops.
 */
class SessionFailoverTest
{
	static StandInKeyServer first;
	static StandInKeyServer second;

	@BeforeAll
	static void start() throws Exception
	{
		first = StandInKeyServer.start(false);
		second = StandInKeyServer.start(false);
		StandIn.writeConfig("NAE_IP=127.0.0.1,127.0.0.2|127.0.0.1", "NAE_Port=" + first.getPort() + "|" + second.getPort(),
				"Unreachable_Server_Retry_Timeout=200", "Use_Persistent_Connections=no", "Connection_Retry_Interval=1",
				"Cluster_Synchronization_Delay=600");
	}

	@AfterAll
	static void stop()
	{
		first.stop();
		second.stop();
	}

	@Test
	void sessionFailsOverWhenAServerStops() throws Exception
	{
		NAESession session = NAESession.getSession("alice", "alice-pw");
		session.logEvent("before");
		// events() records per server, so only the first server holding "before" shows where the
		// session went.
		assertEquals(List.of("before"), first.events());

		// a key kept with a server of the tier that does not answer: its crypto goes to the other one
		KeyGenerator kg = KeyGenerator.getInstance("AES", "DalberexProvider");
		kg.init(new NAEParameterSpec("sticky", true, true, session));
		Key sticky = kg.generateKey();
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding", "DalberexProvider");
		cipher.init(Cipher.ENCRYPT_MODE, sticky);
		// The mapping is recorded after init and before doFinal, so the call that follows must
		// route around 127.0.0.2.
		session.recordKeytoDeviceIPMapping("sticky", "127.0.0.2");
		// Five bytes pad to one 16-byte AES block, and getting any result shows another server did
		// the work.
		assertEquals(16, cipher.doFinal(new byte[5]).length);

		first.stop();
		session.logEvent("after");
		// The second server's log holds only "after", so the session moved rather than sending to
		// both.
		assertEquals(List.of("after"), second.events());

		// crypto on the last tier, more than once
		kg.init(new NAEParameterSpec("failover", true, true, session));
		Key key = kg.generateKey();
		// This key was made after the first server stopped, so create, encrypt and decrypt all run
		// on the last tier.
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] encrypted = cipher.doFinal(new byte[5]);
		cipher.init(Cipher.DECRYPT_MODE, key);
		assertArrayEquals(new byte[5], cipher.doFinal(encrypted));

		// no server left: every call fails, none returns nothing
		second.stop();
		assertThrows(NAEException.class, () -> cipher.doFinal(encrypted));
		assertThrows(NAEException.class, () -> cipher.doFinal(encrypted));
		session.closeSession();
	}
}
