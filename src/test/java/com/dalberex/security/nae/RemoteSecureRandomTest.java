/*
 * Draws random bytes from the server through NAESecureRandom and through the provider's
 * DalberexRandom and SHA1PRNG services on the shared session. It checks that no draw is all zeros
 * and that two separate NAESecureRandom draws differ.
 */
package com.dalberex.security.nae;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dalberex.testsupport.StandInSession;
import java.security.SecureRandom;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** SecureRandom from the provider: the server's RandGen, and the local SHA1PRNG. */
class RemoteSecureRandomTest extends StandInSession
{
	static final String P = "DalberexProvider";

	@Test
	void serverAndLocalRandom() throws Exception
	{
		byte[] a = new byte[5000];
		byte[] b = new byte[5000];
		new NAESecureRandom(session).nextBytes(a);
		new NAESecureRandom(session).nextBytes(b);
		// At 5000 bytes, two unrelated draws match only by vanishing chance, so equality here
		// means the same bytes were returned twice.
		assertFalse(Arrays.equals(a, b));
		assertFalse(Arrays.equals(new byte[5000], a));

		// through the provider, on the default session
		SecureRandom remote = SecureRandom.getInstance("DalberexRandom", P);
		assertFalse(Arrays.equals(new byte[32], remote.generateSeed(32)));
		remote.nextBytes(a);
		assertFalse(Arrays.equals(new byte[5000], a));

		SecureRandom local = SecureRandom.getInstance("SHA1PRNG", P);
		local.nextBytes(b);
		assertFalse(Arrays.equals(new byte[5000], b));
	}
}
