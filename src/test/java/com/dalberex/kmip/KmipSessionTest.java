/*
 * Tests opening KMIP sessions in three ways: with a client certificate and passphrase, with a
 * passphrase alone, and with a passphrase callback. Each session must answer a Locate and report
 * itself closed after closeSession. Two more tests use Kmip.session for Query and for logEvent.
 * The logEvent test stops StandIn.kmipXml, and later logEvent calls in the same run then fail.
 */
package com.dalberex.kmip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalberex.security.nae.KMIPQueryFunction;
import com.dalberex.security.nae.KMIPSession;
import com.dalberex.security.nae.NAEClientCertificate;
import com.dalberex.security.nae.NAEException;
import com.dalberex.security.nae.NAEKeyCachePassphrase;
import com.dalberex.stub.StandInPki;
import com.dalberex.testsupport.StandIn;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Opening KMIP sessions, Query, and logEvent. */
class KmipSessionTest
{
	@BeforeAll
	static void start() throws Exception
	{
		Kmip.start();
	}

	@Test
	void sessionsOfEveryKindReachTheKmipPort() throws Exception
	{
		StandInPki pki = StandInPki.get();
		char[] phrase = "cache-phrase".toCharArray();
		// The callback ignores its argument and always returns "from-callback".
		NAEKeyCachePassphrase callback = s -> "from-callback".toCharArray();
		// the certificate-only session is the one every other KMIP test opens
		KMIPSession[] sessions = {
				KMIPSession.getSession(new NAEClientCertificate(pki.clientAlias(), pki.clientKeyStorePassword()), phrase),
				KMIPSession.getSession(phrase), KMIPSession.getSession(callback)};
		for (KMIPSession s : sessions)
		{
			// locate with no criteria returns an empty result on every kind of session. The
			// message names the session that failed.
			assertTrue(s.locate().isEmpty(), "a Locate answered on " + s);
			s.closeSession();
			assertTrue(s.isClosed());
		}
		// getPassphrase still returns the phrase after the session has closed: the array given for
		// the passphrase-only session, and the callback's answer for the third.
		assertArrayEquals(phrase, sessions[1].getPassphrase());
		assertArrayEquals("from-callback".toCharArray(), sessions[2].getPassphrase());
	}

	@Test
	void queryListsOperationsObjectsAndServerInformation() throws Exception
	{
		KMIPSession s = Kmip.session();
		// query takes a mutable ArrayList of query functions and returns a map from each function
		// to a list of strings.
		Map<KMIPQueryFunction.Query, ArrayList<String>> answer = s.query(new ArrayList<>(List.of(
				KMIPQueryFunction.Query.QueryOperations, KMIPQueryFunction.Query.QueryObjects,
				KMIPQueryFunction.Query.QueryServerInformation)));
		assertTrue(answer.get(KMIPQueryFunction.Query.QueryOperations).contains("Locate"), answer.toString());
		assertTrue(answer.get(KMIPQueryFunction.Query.QueryObjects).contains("Symmetric Key"), answer.toString());
		// Vendor identification was not requested, yet the answer holds exactly one entry for it.
		assertEquals(1, answer.get(KMIPQueryFunction.Query.QueryVendorIdentification).size());
		assertEquals(1, answer.get(KMIPQueryFunction.Query.QueryServerInformation).size());
		s.closeSession();
	}

	@Test
	void logEventReachesTheXmlPort()
	{
		KMIPSession s = Kmip.session();
		s.logEvent("kmip audit");
		assertEquals(List.of("kmip audit"), StandIn.kmipXml.events());
		// With the XML port stopped, the pooled connection can no longer be used.
		StandIn.kmipXml.stop();
		// the pooled connection fails its read, then no connection is to be had
		assertThrows(NAEException.class, () -> s.logEvent("kmip audit"));
		assertThrows(NAEException.class, () -> s.logEvent("kmip audit"));
		s.closeSession();
	}
}
