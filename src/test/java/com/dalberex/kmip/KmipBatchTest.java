package com.dalberex.kmip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalberex.internal.kmip.api.OperationTypes;
import com.dalberex.security.nae.KMIPBatchItemResult;
import com.dalberex.security.nae.KMIPBatchResults;
import com.dalberex.security.nae.KMIPResultStatuses;
import com.dalberex.security.nae.KMIPSession;
import com.dalberex.security.nae.NAEException;
import com.dalberex.security.nae.NAEParameterSpec;
import java.io.File;
import javax.crypto.KeyGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Batching: queued key creations sent as one message, from the session or from a saved file. */
class KmipBatchTest
{
	@BeforeAll
	static void start() throws Exception
	{
		Kmip.start();
	}

	/**
	 * Generates a 128-bit AES key with the given name on session s; while s is batching, this only
	 * queues a Create.
	 */
	private static void generate(KMIPSession s, String name) throws Exception
	{
		KeyGenerator g = KeyGenerator.getInstance("AES", "DalberexProvider");
		g.init(new NAEParameterSpec(name, 128, null, s));
		g.generateKey();
	}

	private static void assertAllCreated(KMIPBatchResults results, int items)
	{
		// Every item must be a successful Create with exactly one UID, and the status message is
		// shown if one fails.
		assertEquals(items, results.size());
		for (KMIPBatchItemResult r : results.values())
		{
			assertEquals(KMIPResultStatuses.Statuses.Success, r.getStatus(), r.getStatusMessage());
			assertEquals(OperationTypes.OperationType.Create, r.getOperation());
			assertEquals(1, r.getUIDs().size());
		}
	}

	@Test
	void flushedBatchReturnsOneResultPerItem(@TempDir File dir) throws Exception
	{
		KMIPSession s = Kmip.session();
		s.startBatching();
		generate(s, "batch-1");
		generate(s, "batch-2");
		// A direct call while batching is refused, and "queued" is the failure message if it is
		// not.
		assertThrows(NAEException.class, s::locate, "queued");
		s.saveBatch(new File(dir, "saved.ttlv")); // the flush encodes the batch again
		KMIPBatchResults results = s.flushBatch();
		// The flush results carry a Locate item besides the two Creates. It is removed first, and
		// removeIf returning false would mean it was missing.
		assertTrue(results.values().removeIf(r -> r.getOperation() == OperationTypes.OperationType.Locate));
		assertAllCreated(results, 2);
		assertFalse(s.isBatching());
		// After the flush the name resolves, so the Creates reached the server.
		assertTrue(s.getUID("batch-2") != null);
		assertNull(s.flushBatch(), "no batch left");
		s.closeSession();
	}

	@Test
	void emptyBatchIsRefusedAndGivesItsConnectionBack() throws Exception
	{
		KMIPSession s = Kmip.session();
		// the pool holds two
		for (int i = 0; i < 3; i++)
		{
			// Each failed flush of an empty batch must give its connection back. A connection kept
			// on each round would use up the pool before the third round, and the locate after the
			// loop would then fail.
			s.startBatching();
			assertThrows(NAEException.class, s::flushBatch);
		}
		assertNotNull(s.locate());
		s.closeSession();
	}

	@Test
	void savedBatchRunsFromItsFileAndAbortedBatchSendsNothing(@TempDir File dir) throws Exception
	{
		KMIPSession s = Kmip.session();
		File file = new File(dir, "batch.ttlv");
		s.startBatching();
		generate(s, "saved-1");
		generate(s, "saved-2");
		generate(s, "saved-3");
		s.saveBatch(file);
		// Aborting after saving keeps the file but sends nothing, so the key name is not found.
		s.abortBatch();
		assertFalse(s.isBatching());
		assertThrows(NAEException.class, () -> s.getUID("saved-1"), "aborted");

		// The file holds the three Creates, which are replayed as one batch.
		assertAllCreated(s.executeBatchFile(file), 3);
		assertTrue(s.getUID("saved-3") != null);
		s.closeSession();
	}
}
